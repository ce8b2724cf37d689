/*
 * Drives an on-screen editor for the lines of one HH7_MAS bill held in the bill field. Entering a
 * PLU code either adds a line or raises a matching line's quantity by one, and the current line's
 * quantity, remark and reason code can be edited, photographed, deleted, cleared, completed or
 * undone. Every server change follows the same path: a UI handler validates input and cancels any
 * earlier task of the same kind, then an AsyncTask posts JSON to an endpoint under
 * epbApplication.m_epbSetting.m_url. Its onPostExecute changes bill only when the reply status is
 * "S", and then calls showInfo to redraw the fields. For SQL-based edits, a start method on bill
 * builds the statement before the request, and the matching complete method runs only after
 * success. bill must come from newInstance or saved state before the view is built, because
 * onCreateView reads it at once.
 */
package com.bririren.epb_handheld.damagesj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.bririren.epb_handheld.photo.PhotoShowFragment;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DamagesjEditFragment extends Fragment implements View.OnClickListener, LovInterface {
    /**
     * Host contract enforced by onAttach: any activity that attaches this fragment must implement
     * this interface, or attaching throws.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    /**
     * Bundle key under which onSaveInstanceState stores the whole bill object and onCreate reads
     * it back when the fragment is recreated.
     */
    private static final String KEY_BILL = "BILL";
    /**
     * Argument keys written by newInstance and read back in onCreate, so the app code and type
     * survive a system-driven recreation of the fragment.
     */
    private static final String KEY_APP_CODE = "APP_CODE";
    private static final String KEY_HH_TYPE = "HH_TYPE";
    private OnFragmentInteractionListener mListener;
    private String sHH_TYPE = "";
    private String sAPP_CODE = "";
    private EpbApplication epbApplication;
    /**
     * The one piece of state every handler and task shares. Navigation moves its current line
     * (m_Line) within m_Line_List, and tasks read it on a worker thread while building requests.
     * onPostExecute methods update it on the UI thread after a server success. It is never
     * replaced by this class except when restored in onCreate.
     */
    private HH7_MAS bill;
    /**
     * Each task field holds the latest running instance of one request kind, so that launching a
     * new one can cancel the previous one first. AsyncTask.cancel(true) makes the framework skip
     * onPostExecute for the cancelled task, so its result never reaches bill.
     */
    private FindAsyncTask findProjAsyncTask = null;
    private FindPLUAsyncTask findPLUAsyncTask = null;
    private NewItemAsyncTask newItemAsyncTask = null;
    private ModifyQtyAsyncTask modifyQtyAsyncTask = null;
    private ModifyProjAsyncTask modifyProjAsyncTask = null;
    private ModifyRemarkAsyncTask modifyRemarkAsyncTask = null;
    private ModifyRemarkAsyncTask2 modifyRemarkAsyncTask2 = null;
    private CompleteAsyncTask completeAsyncTask = null;
    private UndoAsyncTask undoAsyncTask = null;
    private DeleteAsyncTask deleteAsyncTask = null;
    private ClearAsyncTask clearAsyncTask = null;
    private UploadFileAsyncTask uploadFileAsyncTask = null;
    /**
     * The photo location is kept in fields between photoTake and onActivityResult, because the
     * camera reply carries no path. The full path in photoPathFileName is what gets compressed and
     * uploaded.
     */
    private String photoPath;
    private String photoFileName;
    private String photoPathFileName;
    private GetOnhandQty2AsyncTask getOnhandQty2AsyncTask = null;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Receives the choice made in the LovFragment opened by reasonHelp. It acts only on a pick
     * from the GLANAID02 list, and only while the bill has at least one line. The chosen id and
     * name go straight to modifyPROJ, so no findProjName lookup is needed. The source and ref
     * arguments are ignored.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name, String ref1, String ref2, String ref3) {
        if ("GLANAID02".equals(type) && bill.m_Line_List.size() > 0) {
            modifyPROJ(id, name);
        }
    }

    public DamagesjEditFragment() {
    }

    /**
     * Puts the app and type codes into the argument bundle so they survive recreation.
     * epbApplication and bill are assigned directly to the new instance's fields and are not in
     * the bundle. After a recreation they come back only through onCreate: the application is
     * taken from the activity, and the bill comes from saved state under KEY_BILL.
     */
    public static DamagesjEditFragment newInstance(String sAPP_CODE, String sHH_TYPE, EpbApplication epbApplication, HH7_MAS bill) {
        DamagesjEditFragment fragment = new DamagesjEditFragment();
        Bundle args = new Bundle();
        args.putString(KEY_APP_CODE, sAPP_CODE);
        args.putString(KEY_HH_TYPE, sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;
        fragment.epbApplication = epbApplication;
        fragment.bill = bill;

        return fragment;
    }

    /**
     * Restores state in a fixed order. The argument bundle wins over the values newInstance set,
     * which are passed as defaults. epbApplication falls back to the host activity's Application
     * cast to EpbApplication. A saved bill replaces the field when the fragment is being
     * recreated. onCreateView calls showInfo, which reads bill, so this has to run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( getArguments() != null ) {
            sAPP_CODE = getArguments().getString(KEY_APP_CODE, sAPP_CODE);
            sHH_TYPE = getArguments().getString(KEY_HH_TYPE, sHH_TYPE);
        }
        if ( epbApplication == null ) {
            epbApplication = (EpbApplication) getActivity().getApplication();
        }
        if ( savedInstanceState !=  null ) {
            bill = (HH7_MAS) savedInstanceState.getSerializable(KEY_BILL);
        }
    }

    /**
     * Inflates the layout and wires every field and button, then lets showInfo fill the fields
     * from bill. The quantity, remark and reason code fields each submit to the server when Enter
     * is pressed. The PLU, stock, name, UOM, bin and reason name fields are made read-only through
     * ControlUtil.setEditTextEnable, and only showInfo and the on-hand task write to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.damagesj_fragment_edit, container, false);

        final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
        txtInput.setSelectAllOnFocus(true);
        ControlUtil.editTextGetFocus(txtInput);
        // Handles the soft keyboard's Send and Done actions and an Enter key event reported on
        // release. Returning true consumes the action, so the keyboard's default handling does not
        // run. findPLU reads txtInput itself, so nothing is passed to it.
        txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    findPLU();

                    return true;
                } else {
                    return false;
                }
            }
        });
        // Catches a hardware Enter key only on ACTION_UP. One press and release therefore triggers
        // findPLU once from this listener, not once for the press and once for the release.
        txtInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {

                    findPLU();

                    return true;
                } else {
                    return false;
                }
            }
        });

        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtPLU_ID),false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtSTK_ID),false);
        EditText txtNAME =  (EditText) view.findViewById(R.id.txtNAME);
        ControlUtil.setEditTextEnable(txtNAME,false);
        txtNAME.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final EditText txtUOM_QTY =  (EditText) view.findViewById(R.id.txtUOM_QTY);
        txtUOM_QTY.setSelectAllOnFocus(true);
        // Enter or Done in the quantity field submits the typed value through modifyUOM_QTY. That
        // method sends nothing when the number equals the current line's quantity, so pressing
        // Enter on an unchanged value is harmless.
        txtUOM_QTY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    modifyUOM_QTY();

                    return true;
                } else {
                    return false;
                }
            }
        });
        // Same hardware Enter handling as for txtInput, routed to modifyUOM_QTY.
        txtUOM_QTY.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {

                    modifyUOM_QTY();

                    return true;
                } else {
                    return false;
                }
            }
        });

        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtUOM),false);
        ControlUtil.setEditTextEnable((EditText) view.findViewById(R.id.txtBIN_ID),false);

        final EditText txtREMARK =  (EditText) view.findViewById(R.id.txtREMARK);
        txtREMARK.setSelectAllOnFocus(true);
        // Enter or Done in the remark field calls modifyREMARK, which compares the untrimmed text
        // with the line's sREMARK before sending anything.
        txtREMARK.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    modifyREMARK();

                    return true;
                } else {
                    return false;
                }
            }
        });
        txtREMARK.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {

                    modifyREMARK();

                    return true;
                } else {
                    return false;
                }
            }
        });

        // txtPROJ_ID shows the current line's sSTORE_ID and txtPROJ_NAME its sSTORE_NAME, as
        // showInfo fills them. The name field is read-only, so only showInfo writes it; a code
        // typed here is resolved to a name and saved through findProjName and modifyPROJ.
        final EditText txtPROJ_ID= (EditText) view.findViewById(R.id.txtPROJ_ID);
        txtPROJ_ID.setSelectAllOnFocus(true);
        final EditText txtPROJ_NAME =  (EditText) view.findViewById(R.id.txtPROJ_NAME);
        ControlUtil.setEditTextEnable(txtPROJ_NAME,false);
        txtPROJ_ID.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_UP == event.getAction())) {

                    String value = txtPROJ_ID.getText().toString().trim();
                    // A lookup starts only when the name field is empty and the trimmed code is
                    // not. A shown name means the code has already been resolved, because the text
                    // watcher below empties the name whenever the code changes to non-empty text.
                    if ( "".equals(txtPROJ_NAME.getText().toString()) && !"".equals(value) ) {
                        findProjName(value);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
        // Hardware Enter on the code field runs the same empty-name check as the editor action
        // above before calling findProjName.
        txtPROJ_ID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {

                    String value = txtPROJ_ID.getText().toString().trim();
                    if ( "".equals(txtPROJ_NAME.getText().toString()) && !"".equals(value) ) {
                        findProjName(value);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
        // Because this watcher clears the name on every non-empty change, an empty name field
        // means "unresolved" for the Enter and focus-loss checks. Clearing the code to empty
        // leaves the name unchanged.
        txtPROJ_ID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // a changed reason code invalidates the shown name
                if ( s.length() != 0 ) {
                    txtPROJ_NAME.setText("");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Leaving the code field also resolves it, so moving on by touch still starts
        // findProjName. The same empty-name test keeps a name that is already shown from being
        // looked up again.
        txtPROJ_ID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    String value = txtPROJ_ID.getText().toString().trim();
                    if ( "".equals(txtPROJ_NAME.getText().toString()) && !"".equals(value) ) {
                        findProjName(value);
                    }
                }
            }
        });
        ((Button) view.findViewById(R.id.btnREASON)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnPhoto)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnPhotoShow)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnFirst)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnPrevious)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnNext)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnLast)).setOnClickListener(this);

        ((Button) view.findViewById(R.id.btnComplete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnUndo)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDelete)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnClear)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnDetail)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        // The freshly inflated view is passed because it is not yet attached to the activity, so
        // the getActivity().findViewById lookups that later showInfo(null) calls use would not
        // find these fields at this point.
        showInfo(view);

        return view;
    }

    /**
     * Stores the bill object under KEY_BILL so onCreate can restore it after recreation.
     * putSerializable requires HH7_MAS to be Serializable; everything reachable from it, such as
     * its lines and attachments, must be serializable too, or saving fails at run time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_BILL, bill);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * OnFragmentInteractionListener. The listener reference is dropped again in onDetach, so
     * nothing holds the activity after detachment.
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
     * Routes every button through one listener by view id. Photo capture is refused without a
     * current line, because both the file name and the upload request use that line's sREC_KEY.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;
            case R.id.btnFirst:
                first();
                break;
            case R.id.btnPrevious:
                previous();
                break;
            case R.id.btnNext:
                next();
                break;
            case R.id.btnLast:
                last();
                break;
            case R.id.btnComplete:
                complete();
                break;
            case R.id.btnUndo:
                undo();
                break;
            case R.id.btnDelete:
                delete();
                break;
            case R.id.btnClear:
                clear();
                break;
            case R.id.btnDetail:
                detail();
                break;
            case R.id.btnREASON:
                reasonHelp();
                break;
            case R.id.btnPhoto:
                if ( this.bill == null || this.bill.m_Line == null ) {
                    return;
                }
                photoTake();
                break;
            case R.id.btnPhotoShow:
                photoShow();
                break;
        }
    }

    /**
     * Opens the LOV list for GLANAID02 with no code filter, passing this fragment as the
     * LovInterface. The user's pick arrives in onLovComplete.
     */
    private void reasonHelp() {
        LovInterface lovInterface = this;
        String lovFlag = "GLANAID02";
        String lovGridType = "GLANAID02";
        String codeFilter = "";
        LovFragment lovFragment = LovFragment.newInstance(lovInterface, epbApplication, lovFlag, lovGridType, codeFilter);

        // Replacing the shared container and adding the transaction to the back stack destroys
        // this editor's view. It is rebuilt by onCreateView when the user returns, and showInfo
        // runs again, so the fields always come from bill, not from the old widgets.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.damagesjActivityRelativeLayout, lovFragment, "lovFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Starts the system camera with an output file named after the current line. The path is
     * stored in fields and read in onActivityResult. Any exception from building the URI or
     * starting the activity is shown as a toast instead of crashing.
     */
    private void photoTake() {
        try {
            photoPath = Environment.getExternalStorageDirectory().getPath();
            // The file name ties the photo to the current line and is unique per shot. For
            // example, a line key of L01 taken when currentTimeMillis returns 123456 gives
            // L01-123456.jpg in the root of external storage.
            photoFileName = this.bill.m_Line.sREC_KEY + "-" + System.currentTimeMillis() + ".jpg";
            photoPathFileName = photoPath + File.separator + photoFileName;
            File file = new File(photoPath, photoFileName);
            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //aim api>=24
                takeIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.hansion.chosehead", file);
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                Uri uri = Uri.fromFile(file);
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // The request code lets onActivityResult pick out this result. The camera writes to
            // EXTRA_OUTPUT, so the returned Intent is not read afterwards.
            startActivityForResult(takeIntent, PhotoUtil.CAMERA_REQUEST_CODE);
        } catch ( Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Processes only a RESULT_OK camera return; a cancelled capture leaves everything unchanged.
     * The image is passed through PhotoUtil.compressBySize with 480 and 800 as maximum width and
     * height, then saved back over the same path, so the smaller file is the one uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PhotoUtil.CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    int MAX_IMG_WIDTH = 480;
                    int MAX_IMG_HEIGHT = 800;
                    Bitmap image = PhotoUtil.compressBySize(photoPathFileName, MAX_IMG_WIDTH, MAX_IMG_HEIGHT);
                    PhotoUtil.saveFile(image, photoPathFileName);

                    // Only one upload from this screen runs at a time: an earlier upload that is
                    // still running is cancelled before the new one starts.
                    if (uploadFileAsyncTask != null) {
                        uploadFileAsyncTask.cancel(true);
                    }

                    File file = new File(photoPathFileName);
                    uploadFileAsyncTask = new UploadFileAsyncTask(bill, file);
                    uploadFileAsyncTask.execute();
                } catch ( Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                    ControlUtil.editTextLostFocus(txtInput);
                }
            }
        }
    }

    /**
     * Needs a current line with at least one entry in m_Line_Attach_List; otherwise it shows a
     * short toast and stays on this screen. The whole bill is passed to PhotoShowFragment, not
     * just the current line.
     */
    private void photoShow() {
        if ( this.bill==null || this.bill.m_Line==null || this.bill.m_Line.m_Line_Attach_List.size()<=0 ) {
            Toast.makeText(getActivity(), "无照片", Toast.LENGTH_SHORT).show();
            return;
        }

        PhotoShowFragment fragment = PhotoShowFragment.newInstance(epbApplication, this.bill);

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.damagesjActivityRelativeLayout, fragment, "photoFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Pops the top back-stack entry and returns to whatever screen pushed this editor.
     */
    private void back() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * First, previous, next and last move bill's current-line cursor through its own methods and
     * then redraw with showInfo(null). That redraw also starts an on-hand lookup when the newly
     * current line has an empty sBIN_ID. With no bill they do nothing.
     */
    private void first() {
        if ( this.bill == null) {
            return;
        }

        this.bill.fDetail_GetDtl_First();
        showInfo(null);
    }

    private void previous() {
        if ( this.bill == null ) {
            return;
        }

        this.bill.fDetail_GetDtl_Previous();
        showInfo(null);
    }

    private void next() {
        if ( this.bill == null) {
            return;
        }

        this.bill.fDetail_GetDtl_Next();
        showInfo(null);
    }

    private void last() {
        if ( this.bill == null) {
            return;
        }

        this.bill.fDetail_GetDtl_Last();
        showInfo(null);
    }

    /**
     * Shows DamagesjDetailFragment over this editor, passing the same bill instance. Changes made
     * there are visible here when onCreateView runs again on return.
     */
    private void detail() {
        DamagesjDetailFragment fragment = DamagesjDetailFragment.newInstance(epbApplication, bill);

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.damagesjActivityRelativeLayout, fragment, "detailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Redraws every field from bill's current line. All fields are blanked first, so a bill
     * without a current line shows only the total and position. Then the line's values are copied
     * in, and finally the on-hand lookup starts for lines whose sBIN_ID is still empty. Every
     * successful task calls this, so it is the one place that maps bill state to the screen.
     */
    private void showInfo(View view) {
        TextView lblQTYINFO;
        TextView lblINDEX;
        EditText txtPLU_ID;
        EditText txtSTK_ID;
        EditText txtNAME;
        EditText txtUOM_QTY;
        EditText txtUOM;
        EditText txtBIN_ID;
        EditText txtREMARK;
        final EditText txtPROJ_ID;
        final EditText txtPROJ_NAME;
        if (view != null) {
            lblQTYINFO = (TextView) view.findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) view.findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) view.findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) view.findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) view.findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) view.findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) view.findViewById(R.id.txtUOM);
            txtBIN_ID = (EditText) view.findViewById(R.id.txtBIN_ID);
            txtREMARK = (EditText) view.findViewById(R.id.txtREMARK);
            txtPROJ_ID = (EditText) view.findViewById(R.id.txtPROJ_ID);
            txtPROJ_NAME = (EditText) view.findViewById(R.id.txtPROJ_NAME);
        } else {
            lblQTYINFO = (TextView) getActivity().findViewById(R.id.lblQTYINFO);
            lblINDEX = (TextView) getActivity().findViewById(R.id.lblINDEX);
            txtPLU_ID = (EditText) getActivity().findViewById(R.id.txtPLU_ID);
            txtSTK_ID = (EditText) getActivity().findViewById(R.id.txtSTK_ID);
            txtNAME = (EditText) getActivity().findViewById(R.id.txtNAME);
            txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            txtUOM = (EditText) getActivity().findViewById(R.id.txtUOM);
            txtBIN_ID = (EditText) getActivity().findViewById(R.id.txtBIN_ID);
            txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);
            txtPROJ_ID = (EditText) getActivity().findViewById(R.id.txtPROJ_ID);
            txtPROJ_NAME = (EditText) getActivity().findViewById(R.id.txtPROJ_NAME);
        }

        lblQTYINFO.setText("");
        lblINDEX.setText("");
        txtPLU_ID.setText("");
        txtSTK_ID.setText("");
        txtNAME.setText("");
        txtUOM_QTY.setText("");
        txtUOM.setText("");
        txtBIN_ID.setText("");
        txtREMARK.setText("");
        txtPROJ_ID.setText("");
        txtPROJ_NAME.setText("");

        // The index label is the one-based position over the line count. A current line at list
        // index 2 of 5 lines shows 3/5. When the current line is not in the list, indexOf returns
        // -1 and the label reads 0/5; an empty list shows 0/0.
        if (this.bill != null) {
            lblQTYINFO.setText(this.bill.dSTK_QTY_TOTAL + "");
            lblINDEX.setText((this.bill.m_Line_List.indexOf(this.bill.m_Line) + 1) + "/" + this.bill.m_Line_List.size());
        }
        if ( this.bill==null || this.bill.m_Line==null ) {
            return;
        }

        txtPLU_ID.setText(this.bill.m_Line.sPLU_ID);
        txtSTK_ID.setText(this.bill.m_Line.sSTK_ID);
        txtNAME.setText(this.bill.m_Line.sNAME);
        txtUOM_QTY.setText(this.bill.m_Line.dUOM_QTY.toString());
        txtUOM.setText(this.bill.m_Line.sUOM);
        txtBIN_ID.setText(this.bill.m_Line.sBIN_ID);
        txtREMARK.setText(this.bill.m_Line.sREMARK);
        // Both values are posted, so they run in queue order after the blanking above. The code is
        // written first, and the text watcher clears the name at that moment. The name runnable
        // then writes sSTORE_NAME, so the resolved name stays visible and the focus-loss check
        // sees it as resolved.
        txtPROJ_ID.post(new Runnable() {
            @Override
            public void run() {
                txtPROJ_ID.setText(bill.m_Line.sSTORE_ID);
            }
        });
        txtPROJ_NAME.post(new Runnable() {
            @Override
            public void run() {
                txtPROJ_NAME.setText(bill.m_Line.sSTORE_NAME);
            }
        });
        // An empty sBIN_ID starts GetOnhandQty2AsyncTask, which writes the server's ONHAND_QTY
        // into that field. Once it holds a non-empty value, later redraws of the same line send no
        // request. Any earlier on-hand task is cancelled first.
        if ( "".equals(this.bill.m_Line.sBIN_ID) ) {
            if ( getOnhandQty2AsyncTask != null ) {
                getOnhandQty2AsyncTask.cancel(true);
            }
            getOnhandQty2AsyncTask = new GetOnhandQty2AsyncTask(this.bill.m_Line);
            getOnhandQty2AsyncTask.execute();
        }
    }

    /**
     * Handles a PLU code entered in txtInput. Empty input only moves focus: to the quantity field
     * if there is a current line, otherwise back to txtInput. A code already on a local line
     * raises that line's quantity by one. Any other code goes to FindPLUAsyncTask, which either
     * matches an existing line by stock and attributes or creates a new line.
     */
    private void findPLU() {
        EditText txtInput = null;
        try {
            txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
            final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);
            String pluId = txtInput.getText().toString().trim();
            if ("".equals(pluId)) {
                if (bill.m_Line != null) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                    return;
                } else {
                    ControlUtil.editTextGetFocus(txtInput);
                    return;
                }
            }

            // bill.findPLU searches the bill's own lines without a request. The increment below
            // reads bill.m_Line, so a true result is relied on to leave the matched line as the
            // current one.
            boolean found = bill.findPLU(pluId);
            if (found) {
                txtInput.setText("");

                // Each repeat entry adds one: a line at quantity 3 is sent as 4 through
                // ModifyQtyAsyncTask. bill.completeModifyUOM_QTY is called only after the server
                // reports success.
                final BigDecimal qty = bill.m_Line.dUOM_QTY.add(BigDecimal.ONE);
                if (modifyQtyAsyncTask != null) {
                    modifyQtyAsyncTask.cancel(true);
                }
                modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
                modifyQtyAsyncTask.execute();
            } else {
                if (findPLUAsyncTask != null) {
                    findPLUAsyncTask.cancel(true);
                }
                findPLUAsyncTask = new FindPLUAsyncTask(pluId);
                findPLUAsyncTask.execute();
            }
        } catch ( Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            ControlUtil.editTextLostFocus(txtInput);
        }
    }

    /**
     * Sends the quantity typed into txtUOM_QTY for the current line. Nothing is sent when the bill
     * has no lines, when the field is empty, when the text is not a number, or when the number
     * equals the current quantity. Each of these cases only moves focus, with a toast for the
     * empty and unparseable cases.
     */
    private void modifyUOM_QTY() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        final EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

        int lineCount = bill.m_Line_List.size();
        if ( lineCount <= 0 ) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        String value = txtUOM_QTY.getText().toString().trim();
        if ("".equals(value)) {
            Toast.makeText(getActivity(), "Please input Qty", Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // Any text BigDecimal cannot parse, such as abc or 1,5, gives a toast and keeps focus on
        // the quantity field. Zero and negative numbers pass this check and are sent.
        BigDecimal qty = BigDecimal.ZERO;
        try {
            qty = new BigDecimal(value);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Input correct number", Toast.LENGTH_LONG).show();
            ControlUtil.editTextGetFocus(txtUOM_QTY);
            return;
        }

        // compareTo ignores scale, so typing 5.0 against a stored 5 counts as unchanged and sends
        // nothing. equals would have treated them as different values.
        int comparism = bill.m_Line.dUOM_QTY.compareTo(qty);
        if (comparism == 0) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyQtyAsyncTask != null) {
            modifyQtyAsyncTask.cancel(true);
        }
        modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
        modifyQtyAsyncTask.execute();
    }

    /**
     * Saves a reason code and name on the current line through ModifyProjAsyncTask. It is called
     * from onLovComplete with the list's values and from FindAsyncTask with a looked-up name. With
     * no lines it only returns focus to txtInput.
     */
    private void modifyPROJ(String PROJ_ID, String PROJ_NAME) {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

        int lineCount = bill.m_Line_List.size();
        if ( lineCount <= 0 ) {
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
     * Sends the remark field's text for the current line through ModifyRemarkAsyncTask. An empty
     * bill, or text equal to the stored remark, only returns focus to txtInput.
     */
    private void modifyREMARK() {
        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
        EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

        int lineCount = bill.m_Line_List.size();
        if ( lineCount <= 0 ) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        // The remark is not trimmed, so text that differs only in spaces still counts as a change.
        // equals against a null sREMARK is false, so a null stored remark always leads to a
        // request.
        String value = txtREMARK.getText().toString();
        if (value.equals(bill.m_Line.sREMARK)) {
            ControlUtil.editTextGetFocus(txtInput);
            return;
        }

        if (modifyRemarkAsyncTask != null) {
            modifyRemarkAsyncTask.cancel(true);
        }
        modifyRemarkAsyncTask = new ModifyRemarkAsyncTask(value);
        modifyRemarkAsyncTask.execute();
    }

    /**
     * Runs two local checks before asking for confirmation. Every line must have a non-empty
     * sSTORE_ID, and fCompleteCheck1 must not return 1, which is shown as the no-detail alert.
     * Only after the user confirms does CompleteAsyncTask send the completion request.
     */
    private void complete() {

        // Stops at the first line with an empty sSTORE_ID. fDetail_GetDtl makes that line current,
        // and showInfo displays it so the user can enter its reason code straight away. No request
        // is sent until every line has one.
        for ( HH7_LINE line: bill.m_Line_List ) {
            if ( "".equals(line.sSTORE_ID) ) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("请输入原因")
                        .setIcon(R.drawable.info)
                        .setPositiveButton("确定",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create().show();

                bill.fDetail_GetDtl(line);
                showInfo(null);

                return;
            }
        }

        int check = bill.fCompleteCheck1();
        if ( check == 1 ) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("没有明细")
                    .setIcon(R.drawable.info)
                    .setPositiveButton("确定",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .create().show();
            return;
        }

        String string;
        if ( check == 0 ) {
            string = getString(R.string.string_message_want_complete);
        } else {
            string = getString(R.string.string_message_want_complete);
        }

        // On Yes, any earlier completion task is cancelled and a new one is started for the
        // current bill; No only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage(string)
                .setIcon(R.drawable.question)
                .setPositiveButton("是",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (completeAsyncTask != null) {
                                    completeAsyncTask.cancel(true);
                                }
                                completeAsyncTask = new CompleteAsyncTask(bill);
                                completeAsyncTask.execute();
                            }
                        })
                .setNegativeButton("否",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Asks for confirmation and then sends the whole bill to UndoAsyncTask. There is no local
     * precondition, so it can be confirmed even with an empty line list.
     */
    private void undo() {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("你要撤销吗?")
                .setIcon(R.drawable.question)
                .setPositiveButton("是",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (undoAsyncTask != null) {
                                    undoAsyncTask.cancel(true);
                                }
                                undoAsyncTask = new UndoAsyncTask(bill);
                                undoAsyncTask.execute();
                            }
                        })
                .setNegativeButton("否",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Needs a current line. DeleteAsyncTask builds its statement from bill when it runs, so the
     * request deletes whichever line is current at that moment, not a line captured when the
     * button was pressed.
     */
    private void delete() {
        if ( this.bill.m_Line==null ) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("你要删除这个条目吗?")
                .setIcon(R.drawable.question)
                .setPositiveButton("是",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (deleteAsyncTask != null) {
                                    deleteAsyncTask.cancel(true);
                                }
                                deleteAsyncTask = new DeleteAsyncTask();
                                deleteAsyncTask.execute();
                            }
                        })
                .setNegativeButton("否",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Does nothing when the bill has no lines. After confirmation ClearAsyncTask sends
     * bill.startClear's statement, and bill.completeClear runs only on success.
     */
    private void clear() {
        if ( bill.m_Line_List.size()<=0 ) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("你要清除所有的条目吗?")
                .setIcon(R.drawable.question)
                .setPositiveButton("是",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (clearAsyncTask != null) {
                                    clearAsyncTask.cancel(true);
                                }
                                clearAsyncTask = new ClearAsyncTask();
                                clearAsyncTask.execute();
                            }
                        })
                .setNegativeButton("否",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    private void setEnablement(boolean value) {
    }

    private void showString(String string) {
        StringFragment fragment = StringFragment.newInstance(epbApplication, string);
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.damagesjActivityRelativeLayout, fragment, "stringFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Resolves a typed reason code to its name. The fixed type GLANA02 selects the query and the
     * reply handling in FindAsyncTask, which on a match passes the code and name to modifyPROJ.
     */
    private void findProjName(String value) {
        String type = "GLANA02";

        if (findProjAsyncTask != null) {
            findProjAsyncTask.cancel(true);
        }
        findProjAsyncTask = new FindAsyncTask(value, type);
        findProjAsyncTask.execute();
    }

    /**
     * Fetches a value for one line from the getOnhandQty2 endpoint, using the bill's org and
     * location with the line's stock id. On success it stores the data object's ONHAND_QTY in that
     * line's sBIN_ID and updates txtBIN_ID. A failure is shown as a short toast.
     */
    private class GetOnhandQty2AsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private HH7_LINE line;

        private GetOnhandQty2AsyncTask(HH7_LINE line) {
            this.line= line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "getOnhandQty2";

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("orgId", bill.sORG_ID);
                jsonData.put("locId", bill.sLOC_ID);
                jsonData.put("stkId", line.sSTK_ID);
                jsonPram.put("data", jsonData);

                // This task has no empty-reply check. A null or empty reply makes the JSONObject
                // constructor throw, and the catch below turns that into status F with the
                // exception's message.
                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        /**
         * Runs on the UI thread before the request, so the progress dialog is shown before any
         * network work starts. onPostExecute dismisses it in every path.
         */
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // The fragment can be detached while the request is in flight. Without an activity
                // there are no views or resources to update, so the result is dropped.
                if ( getActivity() == null ) {
                    return;
                }

                if ("S".equals(returnObject.status)) {
                    JSONObject jsonResult = (JSONObject) returnObject.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    // optString returns an empty string when ONHAND_QTY is missing. In that case
                    // sBIN_ID stays empty, and the next showInfo for this line requests it again.
                    String onhandQty = jsonData.optString("ONHAND_QTY", "");
                    line.sBIN_ID = onhandQty;

                    final TextView txtBIN_ID = (TextView) getActivity().findViewById(R.id.txtBIN_ID);

                    // Posting defers the text update to the field's message queue; it reads
                    // bill.m_Line at the time it runs.
                    txtBIN_ID.post(new Runnable() {
                        @Override
                        public void run() {
                            txtBIN_ID.setText(bill.m_Line.sBIN_ID);
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Uploads one photo file for the current line to the uploadFilesj endpoint. On success it
     * records the server's key on a new HH7_LINE_ATTACH and adds it to the line's attachment list,
     * and a failure reply is shown in a dialog. The attachment is built in doInBackground but only
     * added to bill in onPostExecute after success.
     */
    private class UploadFileAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;
        private final File file;

        private HH7_LINE_ATTACH hh7_line_attach;

        private UploadFileAsyncTask(HH7_MAS hh7MasBill, File file) {
            this.hh7MasBill = hh7MasBill;
            this.file = file;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "uploadFilesj";

                String local_file_name = file.getAbsolutePath();
                String file_name = file.getName();

                // The upload carries the bill key, the current line's key and stock id, the device
                // path and the bare file name, plus the app's charset, as text parts alongside the
                // file.
                Map<String, String> texts = new HashMap<>();
                texts.put("charset", epbApplication.charset);
                texts.put("mas_rec_key", hh7MasBill.sREC_KEY);
                texts.put("line_rec_key", hh7MasBill.m_Line.sREC_KEY);
                texts.put("stk_id", hh7MasBill.m_Line.sSTK_ID);
                texts.put("local_file_name", local_file_name);
                texts.put("file_name", file_name);

                // The attachment record is filled before the request, so onPostExecute only has to
                // add the server's REC_KEY. sMAS_REC_KEY takes the line's own REC_KEY, and
                // sMAIN_REC_KEY takes the line's main key.
                hh7_line_attach = new HH7_LINE_ATTACH();
                hh7_line_attach.sMAIN_REC_KEY = bill.m_Line.sMAIN_REC_KEY;
                hh7_line_attach.sMAS_REC_KEY = bill.m_Line.sREC_KEY;
                hh7_line_attach.sFILE_NAME = file_name;
                hh7_line_attach.sLOCAL_FILE_NAME = local_file_name;

                // HttpClient.uploadfilesj sends the text fields and the file together. A null or
                // empty reply is reported with the no-network message, not parsed.
                String strResult = HttpClient.uploadfilesj(uriAPI, texts, file);
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }

                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                String info = getString(R.string.string_information);
                String ok = getString(R.string.string_ok);
                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                // A failed upload is shown in a dialog whose OK button passes txtInput to
                // ControlUtil.editTextGetFocus. The attachment list stays unchanged.
                if ("S".equals(returnObject.status) == false ) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(info)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton(ok,
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    })
                            .create().show();
                    return;
                }

                JSONObject jsonResult = (JSONObject) returnObject.object;
                JSONObject jsonData = jsonResult.getJSONObject("data");
                // optString returns an empty string when REC_KEY is missing, so the attachment is
                // still added, with an empty key.
                String rec_key = jsonData.optString("REC_KEY");

                hh7_line_attach.sREC_KEY = rec_key;
                // The attachment goes to bill.m_Line as it is when the reply arrives, then
                // showInfo redraws so the photo count behind photoShow's check is current.
                bill.m_Line.m_Line_Attach_List.add(hh7_line_attach);
                showInfo(null);

                String message = getString(R.string.string_success);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Clears all lines on the server through the execute endpoint. bill.startClear supplies the
     * statement before the request, and bill.completeClear runs only after status S. Its boolean
     * decides between a redraw and the clear-failure toast.
     */
    private class ClearAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startClear();

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                // A null or empty reply cannot be parsed, so it becomes status F with the
                // no-network message and bill is left untouched.
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // completeClear is called only on this success path. If it returns false the
                    // screen is not redrawn, and the failure toast is shown instead.
                    if (bill.completeClear()) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_clear_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Deletes the current line on the server using bill.startDelete's statement. Only after status
     * S is bill.completeDelete called. Its result decides between a redraw, which shows whichever
     * line bill makes current next, and the delete-failure toast.
     */
    private class DeleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startDelete();

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // Focus returns to txtInput in both outcomes, so the next code can be entered
                    // at once.
                    if (bill.completeDelete()) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_delete_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }

                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks the completeHH7 endpoint to undo the bill, identified by its REC_KEY and app code
     * together with the logged-in user's id. On success the editor closes by popping the back
     * stack. On failure the message is toasted and the screen is redrawn from bill, which this
     * task never changes.
     */
    private class UndoAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private UndoAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // UNDO_HH7MAS selects the undo action on the same completeHH7 endpoint that
                // CompleteAsyncTask uses with its own type value.
                jsonData.put("type", "UNDO_HH7MAS");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    String message = getString(R.string.string_success);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    // After a successful undo the editor is closed rather than redrawn; the screen
                    // that pushed it is shown again.
                    getActivity().getFragmentManager().popBackStack();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Asks completeHH7 to complete the bill with type COMPLETE_HH7DAMAGESJ, sending the bill key,
     * app code and user id. A failure is shown in a dialog and the editor stays open. Success
     * shows a dialog whose OK button closes the editor.
     */
    private class CompleteAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_MAS hh7MasBill;

        private CompleteAsyncTask(HH7_MAS hh7MasBill) {
            this.hh7MasBill = hh7MasBill;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "completeHH7";

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("type", "COMPLETE_HH7DAMAGESJ");
                jsonData.put("recKey", hh7MasBill.sREC_KEY);
                jsonData.put("appCode", hh7MasBill.sAPP_CODE);
                jsonData.put("userId", epbApplication.m_epbInfo.m_epbUser.userId);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                final EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(returnObject.status) == false) {
                    String string = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(string)
                            .setMessage(returnObject.message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ControlUtil.editTextGetFocus(txtInput);
                                        }
                                    })
                            .create().show();
                } else {
                    JSONObject jsonResult = (JSONObject) returnObject.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    // When the reply names a document, it is appended after the success text. For
                    // example, a docId of D001 gives the success text, a comma, the doc id label,
                    // a colon and D001. A missing or empty docId leaves the plain success text.
                    String docId = jsonData.optString("docId","");
                    String message = getString(R.string.string_success);
                    if ( docId!=null && !"".equals(docId) ) {
                        message = message + "," + getString(R.string.string_doc_id) + ":" + docId;
                    }
                    String string = getString(R.string.string_information);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(string)
                            .setMessage(message)
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The editor is popped only when the user acknowledges
                                            // the dialog, so the success message stays readable
                                            // until then.
                                            getActivity().getFragmentManager().popBackStack();
                                        }
                                    })
                            .create().show();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    private class ModifyRemarkAsyncTask2 extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask2(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(this.remark);

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                final EditText txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    if ( txtREMARK != null ) {
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                } else {
                    if (bill.completeModifyREMARK()) {
                        if ( txtREMARK != null ) {
                            final EditText txt = txtREMARK;
                            txt.post(new Runnable() {
                                @Override
                                public void run() {
                                    txt.setText(bill.m_Line.sREMARK);
                                }
                            });
                        }
                        if ( txtInput != null ) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        if ( txtInput != null ) {
                            ControlUtil.editTextGetFocus(txtInput);
                        }
                    }
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a new remark for the current line through the execute endpoint using
     * bill.startModifyREMARK's statement. bill.completeModifyREMARK runs only after status S. On
     * success showInfo redraws and txtInput gets focus again; a failure keeps the remark field in
     * focus so the text can be resent.
     */
    private class ModifyRemarkAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String remark;

        private ModifyRemarkAsyncTask(String remark) {
            this.remark = remark;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyREMARK(this.remark);

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtREMARK = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtREMARK = (EditText) getActivity().findViewById(R.id.txtREMARK);

                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    // A server failure leaves bill unchanged and returns focus to the remark
                    // field, where the user's unsent text is still shown.
                    ControlUtil.editTextGetFocus(txtREMARK);
                } else {
                    if (bill.completeModifyREMARK()) {
                        showInfo(null);

                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtREMARK);
                    }
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtREMARK != null ) {
                    ControlUtil.editTextGetFocus(txtREMARK);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Saves a reason code and name on the current line. bill.startModifySTORE builds the statement
     * from both values, and bill.completeModifySTORE runs only after status S. On success showInfo
     * redraws, which writes the new code and name into the reason fields.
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
                String uriAPI = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifySTORE(PROJ_ID, PROJ_NAME);

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // charset is sent along with this statement, unlike the quantity, remark, delete
                // and clear requests, which send only the sql field.
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }

                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);

                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    // On success, showInfo posts the saved code and then the name. The watcher's
                    // clearing happens before the name is written back, so the new name stays
                    // visible.
                    if (bill.completeModifySTORE()) {
                        showInfo(null);

                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                    }
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a new quantity for the current line using bill.startModifyUOM_QTY's statement.
     * bill.completeModifyUOM_QTY runs only after status S. It serves both typed quantities and the
     * plus-one path from repeat PLU entries and FindPLUAsyncTask.
     */
    private class ModifyQtyAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final BigDecimal qty;

        private ModifyQtyAsyncTask(BigDecimal qty) {
            this.qty = qty;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "execute";

                String sql = bill.startModifyUOM_QTY(this.qty);

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtUOM_QTY = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                // A failure keeps focus on the quantity field, which still shows the typed value,
                // so the user can correct it and resend.
                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                } else {
                    // Only a true result redraws the line and hands focus back to txtInput for the
                    // next entry; false shows the save-failure toast and stays on the quantity
                    // field.
                    if (bill.completeModifyUOM_QTY()) {
                        showInfo(null);

                        EditText txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                        ControlUtil.editTextGetFocus(txtInput);
                    } else {
                        String message = getString(R.string.string_message_save_failure);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUOM_QTY);
                    }
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtUOM_QTY != null ) {
                    ControlUtil.editTextGetFocus(txtUOM_QTY);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Sends a newly built line to the newItemHH7 endpoint as JSON from HH7_LINE.getItemJson. On
     * success it copies the server's REC_KEY onto the line and then adds it to bill. A line
     * therefore enters m_Line_List only after the server has accepted it and given it a key.
     */
    private class NewItemAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final HH7_LINE line;

        private NewItemAsyncTask(HH7_LINE line) {
            this.line = line;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "newItemHH7";

                JSONObject jsonLine = HH7_LINE.getItemJson(line);

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("line", jsonLine);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                EditText txtUOM_QTY = (EditText) getActivity().findViewById(R.id.txtUOM_QTY);

                // On failure the line is never added to bill, and showInfo redraws the previous
                // state.
                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    showInfo(null);
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject jsonResult = (JSONObject) returnObject.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    // getString throws when REC_KEY is missing. The catch then shows the error,
                    // and the line is not added.
                    String rec_key = EpbFunction.getString(jsonData.getString("REC_KEY"));

                    line.sREC_KEY = rec_key;

                    // fDetail_AddToList runs before showInfo, so the redraw and the index label
                    // already include the new line. txtInput is cleared ready for the next code.
                    bill.fDetail_AddToList(line);
                    showInfo(null);

                    txtInput.setText("");
                    ControlUtil.editTextGetFocus(txtInput);
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Looks up an unknown PLU code through findPluWeighting using the logged-in user's org and
     * location. If the server does not return FIND_FLG Y, it shows a not-found toast. If the
     * returned stock and attributes match an existing line, that line's quantity is raised by one.
     * Otherwise a new line with quantity 1 is built and handed to NewItemAsyncTask.
     */
    private class FindPLUAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String pluId;

        private FindPLUAsyncTask(String pluId) {
            this.pluId = pluId;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            try {
                String uriAPI = epbApplication.m_epbSetting.m_url + "findPluWeighting";

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The lookup is scoped by the user's orgId and locId from epbApplication, whereas
                // GetOnhandQty2AsyncTask sends the bill's own sORG_ID and sLOC_ID.
                jsonData.put("ORG_ID", epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID", epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("PLU_ID", this.pluId);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                if ( strResult == null || "".equals(strResult) ) {
                    EpbReturnObject errorReturnObject = new EpbReturnObject();
                    errorReturnObject.status = "F";
                    errorReturnObject.message = getString(R.string.string_message_no_return_network);
                    return errorReturnObject;
                }
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            EditText txtInput = null;
            try {
                ProgressDialogUtil.dismissProgressDialog();
                if ( getActivity() == null ) {
                    return;
                }

                txtInput = (EditText) getActivity().findViewById(R.id.txtInput);
                if ("S".equals(returnObject.status) == false) {
                    Toast.makeText(getActivity(), returnObject.message, Toast.LENGTH_LONG).show();
                    ControlUtil.editTextGetFocus(txtInput);
                } else {
                    JSONObject jsonResult = (JSONObject) returnObject.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    String flag = jsonData.optString("FIND_FLG","");
                    // Any FIND_FLG other than Y, including a missing one, which optString turns
                    // into an empty string, is treated as not found and ends here.
                    if ( "Y".equals(flag) == false ) {
                        String string = getString(R.string.string_message_no_find_item);
                        Toast.makeText(getActivity(), string, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtInput);
                        return;
                    }

                    // optString gives an empty string for every missing field, so a sparse reply
                    // still builds a line, with blanks instead of failing.
                    String stkId = jsonData.optString("STK_ID","");
                    String name = jsonData.optString("NAME","");
                    String lineType = jsonData.optString("LINE_TYPE","");
                    String model = jsonData.optString("MODEL","");
                    String stkAttr1Id = jsonData.optString("STKATTR1_ID","");
                    String stkAttr2Id = jsonData.optString("STKATTR2_ID","");
                    String stkAttr3Id = jsonData.optString("STKATTR3_ID","");
                    String stkAttr4Id = jsonData.optString("STKATTR4_ID","");
                    String stkAttr5Id = jsonData.optString("STKATTR5_ID","");
                    String stkAttr1 = jsonData.optString("STKATTR1","");
                    String stkAttr2 = jsonData.optString("STKATTR2","");
                    String stkAttr3 = jsonData.optString("STKATTR3","");
                    String stkAttr4 = jsonData.optString("STKATTR4","");
                    String stkAttr5 = jsonData.optString("STKATTR5","");
                    String uomId = jsonData.optString("UOM_ID","");

                    // A different PLU can map to stock already on the bill. bill.findSTK matches
                    // on stock id plus the five attribute values. On a match showInfo shows that
                    // line, and its quantity is raised by one, for example 2 becomes 3, instead of
                    // adding a duplicate line.
                    if ( bill.findSTK(stkId, stkAttr1, stkAttr2, stkAttr3, stkAttr4, stkAttr5) ) {
                        showInfo(null);

                        txtInput.setText("");

                        BigDecimal qty = bill.m_Line.dUOM_QTY.add(BigDecimal.ONE);
                        if (modifyQtyAsyncTask != null) {
                            modifyQtyAsyncTask.cancel(true);
                        }
                        modifyQtyAsyncTask = new ModifyQtyAsyncTask(qty);
                        modifyQtyAsyncTask.execute();

                        return;
                    }

                    // The new line belongs to this bill through both key fields and keeps the PLU
                    // code that was entered. It starts at one unit with a UOM ratio of one, and
                    // sREC_KEY is left for NewItemAsyncTask to fill from the server's reply.
                    HH7_LINE line = new HH7_LINE();

                    line.sMAIN_REC_KEY = bill.sREC_KEY;
                    line.sMAS_REC_KEY = bill.sREC_KEY;
                    line.sPLU_ID= pluId;
                    line.sSTK_ID= stkId;
                    line.sNAME = name;
                    line.sLINE_TYPE = lineType;
                    line.sMODEL = model;
                    line.sSTKATTR1_ID = stkAttr1Id;
                    line.sSTKATTR1 = stkAttr1;
                    line.sSTKATTR2_ID = stkAttr2Id;
                    line.sSTKATTR2 = stkAttr2;
                    line.sSTKATTR3_ID = stkAttr3Id;
                    line.sSTKATTR3 = stkAttr3;
                    line.sSTKATTR4_ID = stkAttr4Id;
                    line.sSTKATTR4 = stkAttr4;
                    line.sSTKATTR5_ID = stkAttr5Id;
                    line.sSTKATTR5 = stkAttr5;
                    line.dUOM_QTY = BigDecimal.ONE;
                    line.sUOM = uomId;
                    line.dUOM_RATIO = BigDecimal.ONE;
                    line.dUOM_QTY = BigDecimal.ONE;
                    line.sUOM_ID = uomId;

                    // Any earlier new-item request still running is cancelled, so only the latest
                    // line created from a lookup is added.
                    if (newItemAsyncTask != null) {
                        newItemAsyncTask.cancel(true);
                    }
                    newItemAsyncTask = new NewItemAsyncTask(line);
                    newItemAsyncTask.execute();
                }

            } catch (Exception e) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

                if ( txtInput != null ) {
                    ControlUtil.editTextGetFocus(txtInput);
                }
            } finally {
                setEnablement(true);
            }
        }
    }

    /**
     * Runs a name lookup through the getData endpoint. For type GLANA02 it reads NAME from
     * glana_dtl for the code under GLANAID02. When the item array is empty, it shows a not-found
     * dialog that returns focus to the code field. Otherwise the first row's name is passed with
     * the code to modifyPROJ.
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
                String uriAPI = epbApplication.m_epbSetting.m_url + "getData";

                String sql = null;
                // Single quotes in the code are doubled so the value stays inside the SQL literal:
                // O'B becomes O''B.
                if ( "GLANA02".equals(this.type) ) {
                    sql = "select NAME from glana_dtl where glana_id = 'GLANAID02' and code= '" + this.value.replace("'", "''") + "'";
                }

                JSONObject jsonPram = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("charset", epbApplication.charset);
                jsonData.put("sql", sql);
                jsonPram.put("data", jsonData);

                String strResult = HttpClient.invoke(uriAPI, jsonPram.toString());
                JSONObject jsonResult = new JSONObject(strResult);
                String strStatus = EpbFunction.getString(jsonResult.getString("status"));
                String strMessage = EpbFunction.getString(jsonResult.getString("message"));

                EpbReturnObject returnObject = new EpbReturnObject();
                returnObject.status = strStatus;
                returnObject.message = strMessage;
                returnObject.object = jsonResult;

                return returnObject;
            } catch (Throwable exp) {
                String strMessage = exp.getMessage();

                EpbReturnObject errorReturnObject = new EpbReturnObject();
                errorReturnObject.status = "F";
                errorReturnObject.message = strMessage;

                return errorReturnObject;
            }

        }

        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        protected void onPostExecute(final EpbReturnObject returnObject) {
            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A detached fragment has no activity for dialogs or views, so the result is only
                // logged and dropped.
                if (getActivity() == null) {
                    Log.d(getClass().getName(), "context has been destroyed");
                    return;
                }

                String string = getString(R.string.string_information);
                String string1 = getString(R.string.string_ok);

                if ( "GLANA02".equals(this.type) ) {
                    final EditText txtPROJ_ID = (EditText) getActivity().findViewById(R.id.txtPROJ_ID);
                    if ("S".equals(returnObject.status) == false) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(string)
                                .setMessage(returnObject.message)
                                .setIcon(R.drawable.info)
                                .setPositiveButton(string1,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ControlUtil.editTextGetFocus(txtPROJ_ID);
                                            }
                                        })
                                .create().show();
                    } else {
                        JSONObject jsonResult = (JSONObject) returnObject.object;
                        JSONObject jsonData = jsonResult.getJSONObject("data");
                        // getJSONArray throws when data has no item array; the catch below shows
                        // that error as a toast.
                        JSONArray jsonItemArray = jsonData.getJSONArray("item");
                        int itemSize = jsonItemArray.length();
                        if (itemSize < 1) {
                            String message = getString(R.string.string_message_no_find_item);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(string)
                                    .setMessage(message)
                                    .setIcon(R.drawable.info)
                                    .setPositiveButton(string1,
                                            new android.content.DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ControlUtil.editTextGetFocus(txtPROJ_ID);
                                                }
                                            })
                                    .create().show();
                        } else {
                            // Only the first row is used when several match. A missing NAME
                            // becomes an empty string and is saved as the reason name.
                            final String name = jsonItemArray.getJSONObject(0).optString("NAME", "");

                            // The code as typed, untrimmed of quotes, and the found name are saved
                            // together through ModifyProjAsyncTask. Its success redraw then fills
                            // both reason fields from bill.
                            modifyPROJ(this.value, name);
                        }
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
}
