/*
 * Collects the conditions for pallet packing (department, pallet type, container and marking),
 * checks each typed code against the server, and then either creates a new pallet document or
 * lists the matching open ones. Each code field resolves itself on Enter, on Done/Send or on focus
 * loss by running a FindAsyncTask, which sends an SQL query to the getData endpoint. onClick
 * copies the views into fields before any button acts, and onLovComplete overwrites the picked
 * pair. onCreateView posts those fields back into the re-created views. The New, Pallet and
 * Enquiry buttons hand off to NewMasTask, QueryAsyncTask or the enquiry fragment, each of which
 * replaces this fragment and adds to the back stack.
 */
package com.bririren.epb_handheld.palletpack;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
import com.bririren.epb_handheld.common.ProgressDialogUtil;
import com.bririren.epb_handheld.entity.EpbReturnObject;
import com.bririren.epb_handheld.epbapp.EpbApplication;
import com.bririren.epb_handheld.lov.LovFragment;
import com.bririren.epb_handheld.lov.LovInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment is the click handler for every button on the screen and the LovInterface target,
 * so picker choices come back here. It also holds the form state that must survive being replaced
 * and then re-created from the back stack.
 */
public class PalletpackConditionFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,LovInterface {

    /**
     * Gives the server base URL (m_epbSetting.m_url) and the signed-in user's org, location and
     * ids. It is assigned in onCreateView, so every task assumes onCreateView has already run.
     */
    private EpbApplication epbApplication;

    /**
     * These codes are passed on to later fragments and to NewMasTask. onCreateView re-reads them
     * from the arguments bundle each time.
     */
    public String sHH_TYPE = "";
    public String sAPP_CODE = "";
    /**
     * Only a successful GetSettingAsyncTask reply sets this to true.
     */
    private boolean bInit = false;

    /**
     * Last known form values. onClick copies the views into these fields before any action, and
     * onLovComplete overwrites the pair that was picked. onCreateView posts them back into the new
     * views, so input survives a trip to a picker or another fragment and back.
     */
    private String deptId = "";
    private String deptName = "";
    private String marking = "";
    /**
     * Non-empty only after a successful marking lookup, and blanked by any non-empty edit of the
     * marking field. The empty value is what allows Enter or focus loss to start a new lookup.
     */
    private String markingName = "";
    private String palletType = "";
    private String palletTypeName = "";
    /**
     * Set from CONTAINER_FLG by a pallet-type lookup, or from ref1 by a pallet-type pick.
     * newPallet treats "N" as no container and any other value, including empty, as container
     * required.
     */
    private String containerFlg = "";
    private String containerId = "";
    /**
     * Plays the same role for the container field as markingName does for marking. The container
     * field has no name view, so this field alone records whether the typed id was resolved.
     */
    private String containerName = "";

    /**
     * One handle per lookup or request kind. Each starter cancels the previous handle before
     * executing a new task, and AsyncTask skips onPostExecute for a cancelled task, so only the
     * newest task of each kind applies its result.
     */
    private FindAsyncTask findDeptAsyncTask = null;
    private FindAsyncTask findPalletTypeAsyncTask = null;
    private FindAsyncTask findContainerAsyncTask = null;
    private FindAsyncTask findMarkingAsyncTask = null;
    private GetSettingAsyncTask getSettingAsyncTask = null;
    private NewMasTask newMasTask = null;
    private QueryAsyncTask queryAsyncTask = null;
    
  
    /**
     * The framework re-creates fragments through this no-argument constructor. That is why
     * onCreateView reads the codes back from the arguments instead of trusting fields that only
     * newInstance sets.
     */
    public PalletpackConditionFragment() {
        // Required empty public constructor
    }

    
    
    /**
     * The picker replaces this fragment, so its views are gone and only the fields can be updated
     * here; the next onCreateView posts them into fresh views. A pallet-type pick also carries the
     * container flag in ref1, so newPallet can decide without another lookup. Any other type is
     * ignored.
     */
    @Override
    public void onLovComplete(String source, String type, String id, String name,String ref1,String ref2,String ref3)
    {
    	
      // These type strings are the same literals that onClick passes to LovFragment.newInstance
      // for each picker button.
      if ("DEPT".equals(type)) {
    	     deptId = id;
		  deptName = name;
		} else if ("PALLETTYPE".equals(type)) {
		  palletType = id;
		  palletTypeName = name;
		  containerFlg = ref1;
		} else if ("CONTAINER".equals(type)) {
		  containerId = id;
		  containerName = name;
		}
    }
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment PalletpackConditionFragment.
     */
    public static PalletpackConditionFragment newInstance(String sAPP_CODE,String sHH_TYPE) {
        // The codes go both into the arguments bundle, which the framework keeps across
        // re-creation, and straight into the fields for immediate use.
        PalletpackConditionFragment fragment = new PalletpackConditionFragment();
        Bundle args = new Bundle();

        args.putString("sAPP_CODE", sAPP_CODE);
        args.putString("sHH_TYPE", sHH_TYPE);
        fragment.setArguments(args);
        fragment.sAPP_CODE = sAPP_CODE;
        fragment.sHH_TYPE = sHH_TYPE;

        return fragment;
    }

    
    /**
     * Builds the form, gives each of the four code fields the same set of lookup triggers, and
     * restores the saved values. This runs again every time the fragment returns from the back
     * stack, so all listeners attach to new views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        epbApplication=(EpbApplication)(getActivity().getApplication());
        // After system re-creation only the bundle carries these codes, so the bundle takes
        // precedence over the fields.
        sAPP_CODE = getArguments().getString("sAPP_CODE");
        sHH_TYPE = getArguments().getString("sHH_TYPE");
       
     	final View view = inflater.inflate(R.layout.palletpack_fragment_condition, container, false);
     	
     	final EditText txtDept = (EditText) view.findViewById(R.id.txtDept);
    	// Selecting all on focus lets a scan or a new entry replace the old code in one step.
    	txtDept.setSelectAllOnFocus(true);
    	final TextView txtDeptName = (TextView) view.findViewById(R.id.txtDeptName);
    	
    	// Fires on the soft keyboard's Send or Done action, or on key-up of an Enter key event.
    	// The null check matters because editor actions can arrive without a KeyEvent. Returning
    	// true consumes the event.
    	txtDept.setOnEditorActionListener(new EditText.OnEditorActionListener()
    	   {
    	  @Override
    	  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    	  {
    	    if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event
    	      .getKeyCode())) && (event.getAction() == KeyEvent.ACTION_UP)) {
    	      String sNewDEPT_ID = txtDept.getText().toString().trim();
    	      // Looks up only when the code is non-empty and no name is shown yet, so repeated
    	      // Enter on an already resolved code does nothing. If both this and the key listener
    	      // fire, findDeptName cancels the first task and keeps the second.
    	      if (("".equals(txtDeptName.getText().toString())) && (!"".equals(sNewDEPT_ID))) {
    	        PalletpackConditionFragment.this.findDeptName(sNewDEPT_ID);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	// A hardware Enter may reach the key listener instead of the editor action, so the same
    	// guarded lookup is repeated here.
    	txtDept.setOnKeyListener(new View.OnKeyListener()
    	{
    	  public boolean onKey(View v, int keyCode, KeyEvent event)
    	  {
    	    if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
    	    {
    	      String sNewDEPT_ID = txtDept.getText().toString().trim();
    	      if (("".equals(txtDeptName.getText().toString())) && (!"".equals(sNewDEPT_ID))) {
    	        PalletpackConditionFragment.this.findDeptName(sNewDEPT_ID);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	// Any non-empty edit blanks the shown name, which marks the code as unresolved so the next
    	// trigger looks it up again. Emptying the field leaves the old name in place.
    	txtDept.addTextChangedListener(new TextWatcher()
    	{
    	  public void onTextChanged(CharSequence s, int start, int before, int count)
    	  {
    	    if (s.length() != 0) {
    	      txtDeptName.setText("");
    	    }
    	  }
    	  
    	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	  
    	  public void afterTextChanged(Editable s) {}
    	});
    	// Leaving the field, for example by tapping another one, resolves the code the same way,
    	// so Enter is not required.
    	txtDept.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{
    	  public void onFocusChange(View v, boolean hasFocus)
    	  {
    	    if (!hasFocus)
    	    {
    	      String sNewDEPT_ID = txtDept.getText().toString().trim();
    	      if (("".equals(txtDeptName.getText().toString())) && (!"".equals(sNewDEPT_ID))) {
    	        PalletpackConditionFragment.this.findDeptName(sNewDEPT_ID);
    	      }
    	    }
    	  }
    	});
    	((Button) view.findViewById(R.id.btnDept)).setOnClickListener(this);
    	
    	// Pallet type uses the same triggers and guard as the department field. Its lookup also
    	// sets containerFlg, which newPallet depends on.
    	final EditText txtPalletType = (EditText) view.findViewById(R.id.txtPalletType);
    	txtPalletType.setSelectAllOnFocus(true);
    	final TextView txtPalletTypeName = (TextView) view.findViewById(R.id.txtPalletTypeName);
    	
    	txtPalletType.setOnEditorActionListener(new EditText.OnEditorActionListener()
    	   {
    	  @Override
    	  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    	  {
    	    if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event
    	      .getKeyCode())) && (event.getAction() == KeyEvent.ACTION_UP)) {
    	      String sNewPALLET_TYPE = txtPalletType.getText().toString().trim();
    	      if (("".equals(txtPalletTypeName.getText().toString())) && (!"".equals(sNewPALLET_TYPE))) {
    	        PalletpackConditionFragment.this.findPalletTypeName(sNewPALLET_TYPE);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	txtPalletType.setOnKeyListener(new View.OnKeyListener()
    	{
    	  public boolean onKey(View v, int keyCode, KeyEvent event)
    	  {
    	    if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
    	    {
    	      String sNewPALLET_TYPE = txtPalletType.getText().toString().trim();
    	      if (("".equals(txtPalletTypeName.getText().toString())) && (!"".equals(sNewPALLET_TYPE))) {
    	        PalletpackConditionFragment.this.findPalletTypeName(sNewPALLET_TYPE);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	txtPalletType.addTextChangedListener(new TextWatcher()
    	{
    	  public void onTextChanged(CharSequence s, int start, int before, int count)
    	  {
    	    if (s.length() != 0) {
    	      txtPalletTypeName.setText("");
    	    }
    	  }
    	  
    	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	  
    	  public void afterTextChanged(Editable s) {}
    	});
    	txtPalletType.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{
    	  public void onFocusChange(View v, boolean hasFocus)
    	  {
    	    if (!hasFocus)
    	    {
    	      String sNewPALLET_TYPE = txtPalletType.getText().toString().trim();
    	      if (("".equals(txtPalletTypeName.getText().toString())) && (!"".equals(sNewPALLET_TYPE))) {
    	    	  PalletpackConditionFragment.this.findPalletTypeName(sNewPALLET_TYPE);
    	      }
    	    }
    	  }
    	});
    	((Button) view.findViewById(R.id.btnPalletType)).setOnClickListener(this);
    	
    	// The container field has no name view, so the guard and the watcher below test and clear
    	// the containerName field instead of a TextView.
    	final EditText txtContainerId = (EditText) view.findViewById(R.id.txtContainerId);
    	txtContainerId.setSelectAllOnFocus(true);
    	
    	txtContainerId.setOnEditorActionListener(new EditText.OnEditorActionListener()
    	   {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event
          .getKeyCode())) && (event.getAction() == KeyEvent.ACTION_UP)) {
          String sNewContainerId = txtContainerId.getText().toString().trim();
          if (("".equals(PalletpackConditionFragment.this.containerName)) && (!"".equals(sNewContainerId))) {
            PalletpackConditionFragment.this.findContainerName(sNewContainerId);
          }
          return true;
        }
        return false;
      }
    	   });
    	txtContainerId.setOnKeyListener(new View.OnKeyListener()
    	{
    	  public boolean onKey(View v, int keyCode, KeyEvent event)
    	  {
    	    if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
    	    {
    	      String sNewContainerId = txtContainerId.getText().toString().trim();
    	      if (("".equals(PalletpackConditionFragment.this.containerName)) && (!"".equals(sNewContainerId))) {
    	        PalletpackConditionFragment.this.findContainerName(sNewContainerId);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	// Blanking containerName instead of a view is enough to make the next Enter or focus loss
    	// repeat the lookup.
    	txtContainerId.addTextChangedListener(new TextWatcher()
    	{
    	  public void onTextChanged(CharSequence s, int start, int before, int count)
    	  {
    	    if (s.length() != 0) {
    	      PalletpackConditionFragment.this.containerName = "";
    	    }
    	  }
    	  
    	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	  
    	  public void afterTextChanged(Editable s) {}
    	});
    	txtContainerId.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{
    	  public void onFocusChange(View v, boolean hasFocus)
    	  {
    	    if (!hasFocus)
    	    {
    	      String sNewContainerId = txtContainerId.getText().toString().trim();
    	      if (("".equals(PalletpackConditionFragment.this.containerName)) && (!"".equals(sNewContainerId))) {
    	        PalletpackConditionFragment.this.findContainerName(sNewContainerId);
    	      }
    	    }
    	  }
    	});
    	((Button) view.findViewById(R.id.btnContainer)).setOnClickListener(this);
    	
    	// Marking follows the container pattern and keeps its resolved state in markingName; no
    	// picker button is wired for it.
    	final EditText txtMarking = (EditText) view.findViewById(R.id.txtMarking);
    	txtMarking.setSelectAllOnFocus(true);
    	
    	txtMarking.setOnEditorActionListener(new EditText.OnEditorActionListener()
    	   {
    	  @Override
    	  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    	  {
    	    if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (KeyEvent.KEYCODE_ENTER == event
    	      .getKeyCode())) && (event.getAction() == KeyEvent.ACTION_UP)) {
    	      String sNewMARKING = txtMarking.getText().toString().trim();
    	      if (("".equals(PalletpackConditionFragment.this.markingName)) && (!"".equals(sNewMARKING))) {
    	    	  PalletpackConditionFragment.this.findMarkingName(sNewMARKING);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	txtMarking.setOnKeyListener(new View.OnKeyListener()
    	{
    	  public boolean onKey(View v, int keyCode, KeyEvent event)
    	  {
    	    if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_UP))
    	    {
    	      String sNewMARKING = txtMarking.getText().toString().trim();
    	      if (("".equals(PalletpackConditionFragment.this.markingName)) && (!"".equals(sNewMARKING))) {
    	        PalletpackConditionFragment.this.findMarkingName(sNewMARKING);
    	      }
    	      return true;
    	    }
    	    return false;
    	  }
    	});
    	txtMarking.addTextChangedListener(new TextWatcher()
    	{
    	  public void onTextChanged(CharSequence s, int start, int before, int count)
    	  {
    	    if (s.length() != 0) {
    	      PalletpackConditionFragment.this.markingName = "";
    	    }
    	  }
    	  
    	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	  
    	  public void afterTextChanged(Editable s) {}
    	});
    	txtMarking.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{
    	  public void onFocusChange(View v, boolean hasFocus)
    	  {
    	    if (!hasFocus)
    	    {
    	      String sNewMARKING = txtMarking.getText().toString().trim();
    	      if (("".equals(PalletpackConditionFragment.this.markingName)) && (!"".equals(sNewMARKING))) {
    	        PalletpackConditionFragment.this.findMarkingName(sNewMARKING);
    	      }
    	    }
    	  }
    	});
    	
    	// Posting defers each setText until the view is attached, after this method returns. Queue
    	// order matters: setting txtDept fires its watcher, which clears txtDeptName when deptId
    	// is non-empty, and only then does the next post restore deptName. Swapping the two posts
    	// would leave the name blank, and the same holds for pallet type and its name.
    	txtDept.post(new Runnable()
    	{ public void run() { txtDept.setText(deptId);} });
    	txtDeptName.post(new Runnable()
    	{ public void run() { txtDeptName.setText(deptName);} });
    	txtPalletType.post(new Runnable()
    	{ public void run() { txtPalletType.setText(palletType);} });
    	txtPalletTypeName.post(new Runnable()
    	{ public void run() { txtPalletTypeName.setText(palletTypeName);} });
    	// Restoring a non-empty container id or marking fires its watcher, which empties
    	// containerName or markingName. Both codes are therefore looked up again on the next Enter
    	// or focus loss.
    	txtContainerId.post(new Runnable()
    	{ public void run() { txtContainerId.setText(containerId);} });
    	txtMarking.post(new Runnable()
    	{ public void run() { txtMarking.setText(marking);} });
    	
    	((Button) view.findViewById(R.id.btnNew)).setOnClickListener(this);
    	((Button) view.findViewById(R.id.btnPallet)).setOnClickListener(this);
    	((Button) view.findViewById(R.id.btnEnquiry)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btnBack)).setOnClickListener(this);
        
        return view;
    }
    
    /**
     * Saves every field before acting, so whichever fragment replaces this one, the entries
     * reappear on return. The views are found through the activity because this fragment's layout
     * sits in the activity's hierarchy.
     */
    @Override
    public void onClick(View v) {
        final EditText txtDept = (EditText)getActivity().findViewById(R.id.txtDept);
        final TextView txtDeptName = (TextView) getActivity().findViewById(R.id.txtDeptName);
        final EditText txtPalletType = (EditText) getActivity().findViewById(R.id.txtPalletType);
        final TextView txtPalletTypeName = (TextView)getActivity().findViewById(R.id.txtPalletTypeName);
        final EditText txtContainerId = (EditText) getActivity().findViewById(R.id.txtContainerId);
        final EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);
        final EditText txtRemark = (EditText) getActivity().findViewById(R.id.txtRemark);

        deptId = txtDept.getText().toString();
        deptName = txtDeptName.getText().toString();
        palletType = txtPalletType.getText().toString();
        palletTypeName = txtPalletTypeName.getText().toString();
        containerId = txtContainerId.getText().toString();
        marking = txtMarking.getText().toString();

        // The three picker buttons open LovFragment with this fragment as the callback, in place
        // of this one and on the back stack, so Back returns here. The pick arrives through
        // onLovComplete.
        switch (v.getId()) {
            case R.id.btnBack:
                back();
                break;

            case R.id.btnNew:
                newPallet();
                break;

            case R.id.btnEnquiry:
                enquiry();
                break;
            case R.id.btnPallet:
                query();
                break;
            case R.id.btnDept: {
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "DEPT", "DEPT","");
                FragmentTransaction lovTransaction = getActivity().getFragmentManager().beginTransaction();
                lovTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                lovTransaction.replace(R.id.palletpackActivityRelativeLayout, lovFragment, "lovFragment");
                lovTransaction.addToBackStack(null);
                lovTransaction.commit();
                break;
            }
            case R.id.btnContainer: {
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "CONTAINER", "CONTAINER","");
                FragmentTransaction lovTransaction = getActivity().getFragmentManager().beginTransaction();
                lovTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                lovTransaction.replace(R.id.palletpackActivityRelativeLayout, lovFragment, "lovFragment");
                lovTransaction.addToBackStack(null);
                lovTransaction.commit();
                break;
            }
            case R.id.btnPalletType: {
                LovFragment lovFragment = LovFragment.newInstance(this, epbApplication, "PALLETTYPE", "PALLETTYPE","");
                FragmentTransaction lovTransaction = getActivity().getFragmentManager().beginTransaction();
                lovTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                lovTransaction.replace(R.id.palletpackActivityRelativeLayout, lovFragment, "lovFragment");
                lovTransaction.addToBackStack(null);
                lovTransaction.commit();
                break;
            }

        }
    }

    /**
     * Back finishes the whole activity rather than popping the back stack.
     */
    private void back() {
        getActivity().finish();
    }

    /**
     * Checks department, marking, pallet type, resolved pallet type and then container, in that
     * order. It stops at the first problem with a toast and focus on that field, and sends the
     * create request only when all checks pass.
     */
    private void newPallet() {
        final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        final EditText txtPalletType = (EditText) getActivity().findViewById(R.id.txtPalletType);
        final TextView txtPalletTypeName = (TextView) getActivity().findViewById(R.id.txtPalletTypeName);
        final EditText txtContainerId = (EditText) getActivity().findViewById(R.id.txtContainerId);
        final EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);
        final EditText txtRemark = (EditText) getActivity().findViewById(R.id.txtRemark);

        final String sPalletType = txtPalletType.getText().toString();
        String sContainerId = txtContainerId.getText().toString();
        final String sMarking = txtMarking.getText().toString();
        final String sDept = txtDept.getText().toString();
        final String sRemark = txtRemark.getText().toString();

        // These checks use the raw text, so a value of only spaces passes here even though the
        // lookups trim it.
        if("".equals(sDept)) {
            Toast.makeText(getActivity(), "Please input dept", Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtDept);
            return;
        }

        if ("".equals(sMarking)) {
            Toast.makeText(getActivity(), "Please input marking", Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtMarking);
            return;
        }

        if ("".equals(sPalletType)) {
            Toast.makeText(getActivity(), "Please input pallet type", Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtPalletType);
            return;
        }

        // the container flag belongs to the looked-up pallet type; look it up again if the type was retyped
        if ("".equals(txtPalletTypeName.getText().toString())) {
            // Nothing is sent on this path; the user presses New again once the lookup has filled
            // the name and flag. Example: typing P1 over a resolved type makes the watcher blank
            // the name, so pressing New runs this branch first.
            findPalletTypeName(sPalletType.trim());
            return;
        }

        // pallet types without container never send a container id
        if ("N".equals(containerFlg)) {
            txtContainerId.setText("");
            sContainerId = "";
        }
        else {
            // Any flag other than "N" requires a container id, including the empty flag a type
            // gets when its row has no CONTAINER_FLG.
            if ("".equals(sContainerId)) {
                Toast.makeText(getActivity(), "Please input container", Toast.LENGTH_SHORT).show();
                ControlUtil.editTextGetFocus(txtContainerId);
                return;
            }
        }

        // A cancelled earlier create task never reaches onPostExecute, so only this new request
        // can open the edit screen.
        if (newMasTask != null) {
            newMasTask.cancel(true);
        }

        // The task keeps its own copies of the codes and entries, so later edits to the form do
        // not change this request.
        newMasTask = new NewMasTask(sHH_TYPE,sAPP_CODE,sMarking,sDept,sPalletType,sContainerId,sRemark);
        newMasTask.execute();
    }

    /**
     * Requires the same three entries as newPallet, but neither resolved names nor a container,
     * and then lists the matching documents.
     */
    private void query() {
        final EditText txtDept = (EditText) getActivity().findViewById(R.id.txtDept);
        final EditText txtPalletType = (EditText) getActivity().findViewById(R.id.txtPalletType);
        final EditText txtMarking = (EditText) getActivity().findViewById(R.id.txtMarking);

        final String sPalletType = txtPalletType.getText().toString();
        final String sMarking = txtMarking.getText().toString();
        final String sDept = txtDept.getText().toString();

        if("".equals(sDept)) {
            Toast.makeText(getActivity(), "Please input dept", Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtDept);
            return;
        }
        if ("".equals(sMarking)) {
            Toast.makeText(getActivity(), "Please input marking", Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtMarking);
            return;
        }

        if ("".equals(sPalletType)) {
            Toast.makeText(getActivity(), "Please input pallet type", Toast.LENGTH_SHORT).show();
            ControlUtil.editTextGetFocus(txtPalletType);
            return;
        }

        if (queryAsyncTask != null) {
            queryAsyncTask.cancel(true);
        }

        // The arguments follow the constructor's order (dept, marking, pallet type), not the order
        // of the checks above.
        queryAsyncTask = new QueryAsyncTask(sDept,sMarking,sPalletType);
        queryAsyncTask.execute();
    }

    /**
     * Opens the enquiry screen without any checks. onClick has already saved the form values, so
     * they reappear when Back returns here.
     */
    private void enquiry() {
        PalletpackEnquiryFragment palletpackEnquiryFragment = PalletpackEnquiryFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication);
        FragmentTransaction frgTran = getActivity().getFragmentManager().beginTransaction();
        frgTran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        frgTran.replace(R.id.palletpackActivityRelativeLayout, palletpackEnquiryFragment, "enquiryFragment");
        frgTran.addToBackStack(null);
        frgTran.commit();
    }

    
    /**
     * Each find method first cancels its own earlier lookup, so a quick second Enter or a focus
     * change during a lookup leaves only the newest result. The four methods differ only in the
     * handle they use and the type string that FindAsyncTask switches on.
     */
    private void findDeptName(String sNewDEPT_ID)
    {
      if (this.findDeptAsyncTask != null) {
        this.findDeptAsyncTask.cancel(true);
      }
      this.findDeptAsyncTask = new FindAsyncTask(sNewDEPT_ID, "DEPT");
      this.findDeptAsyncTask.execute();
    }
    
    private void findPalletTypeName(String sNewPALLET_TYPE)
    {
      if (this.findPalletTypeAsyncTask != null) {
        this.findPalletTypeAsyncTask.cancel(true);
      }
      this.findPalletTypeAsyncTask = new FindAsyncTask(sNewPALLET_TYPE, "PALLETTYPE");
      this.findPalletTypeAsyncTask.execute();
    }
    
    private void findContainerName(String sNewContainerId)
    {
      if (this.findContainerAsyncTask != null) {
        this.findContainerAsyncTask.cancel(true);
      }
      this.findContainerAsyncTask = new FindAsyncTask(sNewContainerId, "CONTAINER");
      this.findContainerAsyncTask.execute();
    }
    
    
    
    private void findMarkingName(String sNewMARKING)
    {
      if (this.findMarkingAsyncTask != null) {
        this.findMarkingAsyncTask.cancel(true);
      }
      this.findMarkingAsyncTask = new FindAsyncTask(sNewMARKING, "MARKING");
      this.findMarkingAsyncTask.execute();
    }

    private void setEnablement(boolean enable) {

    }

    /**
     * This fragment-level editor callback reports only the Done action as handled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE;
    }

    /**
     * Lists the open pallet documents for the user's location, department and marking, then opens
     * the selection fragment with them. The request runs off the main thread, and views are
     * touched only in onPostExecute.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sMARKING;
        private final String sPALLET_TYPE;
        private final String sDEPT_ID;

        private QueryAsyncTask(String sDEPT_ID, String sMARKING, String sPALLET_TYPE) {
            this.sMARKING = sMARKING;
            this.sPALLET_TYPE = sPALLET_TYPE;
            this.sDEPT_ID = sDEPT_ID;

        }

        /**
         * Sends {"data":{"sql":...}} to getData and turns every outcome into an EpbReturnObject.
         * Success keeps the server's status, message and parsed reply; a null or empty reply gives
         * "F" with the network message; any Throwable gives "F" with its message. onPostExecute
         * therefore always receives a non-null result.
         */
        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;
            try {
                String apiUrl = epbApplication.m_epbSetting.m_url + "getData";
                // Each value has its single quotes doubled before it is wrapped in quotes, so AB'C
                // is sent as 'AB''C'. Only rows with STATUS_FLG 'A' come back, ordered by DOC_ID,
                // with DOC_DATE as YYYY-MM-DD text.
                String sql = "select REC_KEY,DOC_ID,to_char(DOC_DATE,'YYYY-MM-DD') as DOC_DATE,REF1,PALLET_TYPE,CONTAINER_ID,USER_ID,REMARK " +
                    "from PALLETMAS " +
                    "where LOC_ID= '" + epbApplication.m_epbInfo.m_epbUser.locId.replaceAll("'", "''") + "' " +
                    "and DEPT_ID = '" + sDEPT_ID.replaceAll("'", "''") +
                    "' and MARKING = '" + sMARKING.replaceAll("'", "''") +
                    "' and STATUS_FLG = 'A' order by DOC_ID";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("sql", sql);
                json.put("data", jsonData);

                String responseObj = HttpClient.invoke(apiUrl, json.toString());

                if (responseObj != null && !"".equals(responseObj)) {
                    JSONObject obj = new JSONObject(responseObj);
                    String status = EpbFunction.getString(obj.getString("status"));
                    String message = EpbFunction.getString(obj.getString("message"));

                    result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = obj;
                }
                else {
                    result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable throwable) {
                String message;
                message = throwable.getMessage();
                result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
            }

            return result;
        }

        /**
         * Runs on the main thread before the request starts; onPostExecute dismisses this progress
         * dialog as its first step.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
            
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // A null activity means the fragment was detached while the request ran; then
                // nothing is shown.
                if (getActivity() != null) {
                    final String noDocument = getString(R.string.string_message_no_ducument);

                    final EditText txtUserId = (EditText) getActivity().findViewById(R.id.txtUSER_ID);

                    // Any status other than "S" counts as a failure, and its message is shown in a
                    // toast.
                    if (!"S".equals(result.status)) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        ControlUtil.editTextGetFocus(txtUserId);

                    } else {
                        // A success reply must carry data.item as an array of row objects. A
                        // missing key throws JSONException, which the catch below shows as a
                        // toast.
                        JSONArray jsonArray = ((JSONObject) result.object).getJSONObject("data").getJSONArray("item");
                        JSONObject jsonObject = null;

                        if (jsonArray.length() >= 1) {

                            List<PalletpackDocumentItem> itemList = new ArrayList<PalletpackDocumentItem>();
                            int jsonArrayLength = jsonArray.length();

                            for (int i = 0; i < jsonArrayLength; i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                PalletpackDocumentItem item = new PalletpackDocumentItem();

                                // optString with "" as the default keeps a missing column from
                                // failing the row, so every item field ends up a string.
                                item.REC_KEY = jsonObject.optString("REC_KEY", "");
                                item.DOC_ID = jsonObject.optString("DOC_ID", "");
                                item.DOC_DATE = jsonObject.optString("DOC_DATE", "");
                                item.PALLET_TYPE = jsonObject.optString("PALLET_TYPE", "");
                                item.REF1 = jsonObject.optString("REF1", "");
                                item.CONTAINER_ID = jsonObject.optString("CONTAINER_ID", "");
                                item.USER_ID = jsonObject.optString("USER_ID", "");
                                item.REMARK = jsonObject.optString("REMARK", "");

                                itemList.add(item);
                            }

                            //goto next fragment
                            PalletpackSelectFragment palletpackSelectFragment = PalletpackSelectFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication,itemList);
                            // The item list goes to PalletpackSelectFragment. Adding it to the
                            // back stack lets Back return to this form with its saved values.
                            FragmentTransaction frgTran = getActivity().getFragmentManager().beginTransaction();
                            frgTran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            frgTran.replace(R.id.palletpackActivityRelativeLayout, palletpackSelectFragment, "selectFragment");
                            frgTran.addToBackStack(null);
                            frgTran.commit();
                        }
                        else {
                            // An empty array means no open document matched, so the form stays as
                            // it is.
                            Toast.makeText(getActivity(), noDocument, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {

                setEnablement(true);
            }
        }
    }

    /**
     * Sends the entered conditions and the signed-in user's ids to the newPallet endpoint. On
     * success it opens the edit fragment for the created document.
     */
    private class NewMasTask extends AsyncTask<Void, Void, EpbReturnObject> {
        private final String sMARKING;
        private final String sPALLET_TYPE;
        private final String sContainerId;
        private final String sDEPT_ID;
        /**
         * These fields shadow the outer fields of the same names, so the task uses the codes it
         * was created with.
         */
        private final String sHH_TYPE;
        private final String sAPP_CODE;
        private final String sREMARK;

        private NewMasTask(String sHH_TYPE,String sAPP_CODE, String sMARKING, String sDEPT_ID, String sPALLET_TYPE,String sContainerId,String sREMARK) {
            this.sHH_TYPE = sHH_TYPE;
            this.sAPP_CODE = sAPP_CODE;
            this.sMARKING = sMARKING;
            this.sPALLET_TYPE = sPALLET_TYPE;
            this.sDEPT_ID = sDEPT_ID;
            this.sContainerId = sContainerId;
            this.sREMARK = sREMARK;
        }

        @Override
        protected EpbReturnObject doInBackground(Void... params) {
            EpbReturnObject result = null;
            try {
                // Unlike the other requests, this one sends named fields instead of SQL. The
                // container id is "" when the pallet type's flag is "N".
                String apiUrl = epbApplication.m_epbSetting.m_url + "newPallet";
                JSONObject json = new JSONObject();
                JSONObject jsonData = new JSONObject();

                jsonData.put("USER_ID",epbApplication.m_epbInfo.m_epbUser.userId);
                jsonData.put("USER_NAME",epbApplication.m_epbInfo.m_epbUser.userName);
                jsonData.put("ORG_ID",epbApplication.m_epbInfo.m_epbUser.orgId);
                jsonData.put("LOC_ID",epbApplication.m_epbInfo.m_epbUser.locId);
                jsonData.put("DEPT_ID",sDEPT_ID);
                jsonData.put("PALLET_TYPE",sPALLET_TYPE);
                jsonData.put("MARKING",sMARKING);
                jsonData.put("CONTAINER_ID",sContainerId);
                jsonData.put("REMARK",sREMARK);

                json.put("data", jsonData);

                String responseObj = HttpClient.invoke(apiUrl, json.toString());

                if (responseObj != null && !"".equals(responseObj)) {
                    JSONObject obj = new JSONObject(responseObj);
                    String status = EpbFunction.getString(obj.getString("status"));
                    String message = EpbFunction.getString(obj.getString("message"));

                    result = new EpbReturnObject();
                    result.status = status;
                    result.message = message;
                    result.object = obj;
                }
                else {
                    result = new EpbReturnObject();
                    result.status = "F";
                    result.message = getString(R.string.string_message_no_return_network);
                }
            } catch (Throwable throwable) {
                String message;
                message = throwable.getMessage();
                result = new EpbReturnObject();
                result.status = "F";
                result.message = message;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(getActivity());
            setEnablement(false);
        }

        @Override
        protected void onPostExecute(EpbReturnObject result) {

            try {
                ProgressDialogUtil.dismissProgressDialog();

                // On failure the server message is shown and the form is left unchanged for
                // another try.
                if (!"S".equals(result.status)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    // The created document is read from data.bill and turned into a PALLETMAS by
                    // getBill before it is handed to PalletpackEditFragment.
                    JSONObject jsonResult = (JSONObject) result.object;
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    JSONObject jsonObject = jsonData.getJSONObject("bill");
                    PALLETMAS pallet = PALLETMAS.getBill(jsonObject);

                    PalletpackEditFragment palletpackEditFragment = PalletpackEditFragment.newInstance(sAPP_CODE,sHH_TYPE,epbApplication, pallet);
                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.replace(R.id.palletpackActivityRelativeLayout, palletpackEditFragment, "editFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
            catch (Exception ex) {
                ProgressDialogUtil.dismissProgressDialog();
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            finally {

                setEnablement(true);
            }
        }
    }
    
    /**
     * Reads an application string setting for the org, location and app code under the key
     * DEFDEPT, using a one-row select from dual. Unlike the field lookups, any failure here
     * finishes the activity.
     */
    private class GetSettingAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
      private final String orgId;
      private final String locId;
      private final String appCode;
      
      private GetSettingAsyncTask(String org, String loc, String app)
      {
        this.orgId = org;
        this.locId = loc;
        this.appCode = app;
      }
      
      protected EpbReturnObject doInBackground(Void... params)
      {
        EpbReturnObject result = null;
        try
        {
          String apiUrl = PalletpackConditionFragment.this.epbApplication.m_epbSetting.m_url + 
            "getData";
          
          // Builds a call to ep_sysutl.get_app_str_setting with four quoted arguments, each with
          // single quotes doubled, and names the result column SCANFLG.
          String sql = "select ep_sysutl.get_app_str_setting('" + 
            this.orgId.replaceAll("'", "''") + "'," + "'" + this.locId
            .replaceAll("'", "''") + "'," + "'" + this.appCode
            .replaceAll("'", "''") + "'," + "'" + "DEFDEPT"
            .replaceAll("'", "''") + "'" + ") as SCANFLG " + "from dual";
          
          JSONObject json = new JSONObject();
          JSONObject jsonData = new JSONObject();
          jsonData.put("sql", sql);
          json.put("data", jsonData);
          
          String responseObj = HttpClient.invoke(apiUrl, json.toString());
          if ((responseObj != null) && (!"".equals(responseObj)))
          {
            JSONObject obj = new JSONObject(responseObj);
            String status = EpbFunction.getString(obj.getString("status"));
            String message = EpbFunction.getString(obj.getString("message"));
            
            result = new EpbReturnObject();
            result.status = status;
            result.message = message;
            result.object = obj;
          }
          else
          {
            result = new EpbReturnObject();
            result.status = "F";
            result.message = PalletpackConditionFragment.this
              .getString(R.string.string_message_no_return_network);
          }
          return result;
        }
        catch (Throwable throwable)
        {
          String message = throwable.getMessage();
          result = new EpbReturnObject();
          result.status = "F";
          result.message = message;
        }
        return result;
      }
      
      protected void onPreExecute()
      {
        ProgressDialogUtil.showProgressDialog(PalletpackConditionFragment.this
          .getActivity());
        PalletpackConditionFragment.this.setEnablement(false);
      }
      
      /**
       * A non-"S" status or an exception shows a toast and closes the activity; success sets bInit
       * to true.
       */
      protected void onPostExecute(EpbReturnObject result)
      {
        try
        {
          ProgressDialogUtil.dismissProgressDialog();
          if (PalletpackConditionFragment.this.getActivity() == null)
          {
            Log.d(getClass().getName(), "context has been destroyed");
            PalletpackConditionFragment.this.getActivity().finish();
          }
          else if (!"S".equals(result.status))
          {
            Toast.makeText(PalletpackConditionFragment.this.getActivity(), 
              result.message, Toast.LENGTH_LONG).show();
            PalletpackConditionFragment.this.getActivity().finish();
          }
          else
          {
            JSONArray jsonArray = ((JSONObject)result.object).getJSONObject(
              "data").getJSONArray("item");
            int jsonArrayLength = jsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++)
            {
              JSONObject jsonObject = jsonArray.getJSONObject(i);
              String sSCANFLG = jsonObject.optString("SCANFLG", "");
            }
            PalletpackConditionFragment.this.setEnablement(true);
            PalletpackConditionFragment.this.bInit = true;
          }
        }
        catch (Exception ex)
        {
          ProgressDialogUtil.dismissProgressDialog();
          Toast.makeText(PalletpackConditionFragment.this.getActivity(), 
            ex.getMessage(), Toast.LENGTH_LONG).show();
          PalletpackConditionFragment.this.getActivity().finish();
        }
      }
    }
    
    /**
     * Resolves one code of a given type to its display name with a single query, then updates the
     * matching view or state field and moves focus on. The type string selects both the SQL and
     * the branch in onPostExecute, so a new type needs a case in both.
     */
    private class FindAsyncTask extends AsyncTask<Void, Void, EpbReturnObject>
    {
      private final String value;
      private final String type;
      
      private FindAsyncTask(String value, String type)
      {
        this.value = value;
        this.type = type;
      }
      
      protected EpbReturnObject doInBackground(Void... params)
      {
        EpbReturnObject result = null;
        try
        {
          String apiUrl = PalletpackConditionFragment.this.epbApplication.m_epbSetting.m_url + 
            "getData";
          
          String sql = null;
          // Department lookups are limited to the user's organisation and to active rows. Pallet
          // types have no status filter and also return CONTAINER_FLG. Container ids are returned
          // as NAME so that all four branches read the same column.
          if ("DEPT".equals(this.type)) {
            sql = "select NAME from EP_DEPT where ORG_ID = '" + 
              PalletpackConditionFragment.this.epbApplication.m_epbInfo.m_epbUser.orgId
              .replace("'", "''") + "' and " + "STATUS_FLG = 'A' and " + 
              "DEPT_ID = " + "'" + this.value.replace("'", "''") + "'";
          } else if ("PALLETTYPE".equals(this.type)) {
            sql = "select NAME,CONTAINER_FLG from PALLETTYPE where PALLET_TYPE = '" + 
              this.value.replace("'", "''") + "'";
          } else if ("CONTAINER".equals(this.type)) {
            sql = "select CONTAINER_ID as NAME from CONTAINER where STATUS_FLG = 'A' and " + 
              "CONTAINER_ID = " + "'" + this.value.replace("'", "''") + "'";
          } else if ("MARKING".equals(this.type)) {
            sql = "select NAME from MARKING where STATUS_FLG = 'A' and " + 
              "MARKING = " + "'" + this.value.replace("'", "''") + "'";
          }
          JSONObject json = new JSONObject();
          JSONObject jsonData = new JSONObject();
          jsonData.put("sql", sql);
          json.put("data", jsonData);
          
          // This reply is parsed without an empty-reply check. An empty reply fails to parse and
          // ends in the catch below with status "F" and the exception text.
          String responseObj = HttpClient.invoke(apiUrl, json.toString());
          
          JSONObject obj = new JSONObject(responseObj);
          String status = EpbFunction.getString(obj.getString("status"));
          String message = EpbFunction.getString(obj.getString("message"));
          
          result = new EpbReturnObject();
          result.status = status;
          result.message = message;
          result.object = obj;
        }
        catch (Throwable throwable)
        {
          String message = throwable.getMessage();
          result = new EpbReturnObject();
          result.status = "F";
          result.message = message;
        }
        return result;
      }
      
      protected void onPreExecute()
      {
        ProgressDialogUtil.showProgressDialog(PalletpackConditionFragment.this
          .getActivity());
        PalletpackConditionFragment.this.setEnablement(false);
      }
      
      /**
       * Every type branch follows the same rules. A non-"S" status shows the server message, and
       * an empty item array shows that type's not-found message. Both dialogs cannot be cancelled
       * and put focus back on the field when OK is pressed. A hit uses only the first row.
       */
      protected void onPostExecute(EpbReturnObject result)
      {
        try
        {
          ProgressDialogUtil.dismissProgressDialog();
          // The fragment may be detached by the time the reply arrives; then the result is only
          // logged.
          if (PalletpackConditionFragment.this.getActivity() == null)
          {
            Log.d(getClass().getName(), "context has been destroyed");
          }
          else
          {
            String title = PalletpackConditionFragment.this.getString(R.string.string_information);
            String str_ok = PalletpackConditionFragment.this.getString(R.string.string_ok);
            if ("DEPT".equals(this.type))
            {
              final EditText txtDept = (EditText)PalletpackConditionFragment.this.getActivity().findViewById(
                R.id.txtDept);
              if (!"S".equals(result.status))
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                  PalletpackConditionFragment.this.getActivity()).setCancelable(false)
                  .setTitle(title)
                  .setMessage(result.message)
                  .setIcon(R.drawable.info)
                  .setPositiveButton(str_ok, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      ControlUtil.editTextGetFocus(txtDept);
                    }
                  });
                builder.create().show();
              }
              else
              {
                // A successful reply has the same data.item layout as the document query.
                JSONArray jsonArray = ((JSONObject)result.object).getJSONObject("data").getJSONArray("item");
                if (jsonArray.length() >= 1)
                {
                  // Writing the name marks the department as resolved, so later triggers skip the
                  // lookup until the code is edited. Focus then moves to the pallet type field.
                  String name = jsonArray.getJSONObject(0).optString("NAME", "");
                  TextView txtDeptName = (TextView)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtDeptName);
                  txtDeptName.setText(name);
                  ControlUtil.editTextGetFocus((EditText)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtPalletType));
                }
                else
                {
                  String noDept = PalletpackConditionFragment.this.getString(R.string.string_message_no_dept);
                  
                  AlertDialog.Builder builder = new AlertDialog.Builder(
                    PalletpackConditionFragment.this.getActivity()).setCancelable(false)
                    .setTitle(title)
                    .setMessage(noDept)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(str_ok, 
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which)
                      {
                        ControlUtil.editTextGetFocus(txtDept);
                      }
                    });
                  builder.create().show();
                }
              }
            }
            else if ("PALLETTYPE".equals(this.type))
            {
              final EditText txtPalletType = (EditText)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtPalletType);
              if (!"S".equals(result.status))
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                  PalletpackConditionFragment.this.getActivity()).setCancelable(false)
                  .setTitle(title)
                  .setMessage(result.message)
                  .setIcon(R.drawable.info)
                  .setPositiveButton(str_ok, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      ControlUtil.editTextGetFocus(txtPalletType);
                    }
                  });
                builder.create().show();
              }
              else
              {
                JSONArray jsonArray = ((JSONObject)result.object).getJSONObject("data").getJSONArray("item");
                if (jsonArray.length() >= 1)
                {
                  JSONObject jsonObject = jsonArray.getJSONObject(0);
                  String name = jsonObject.optString("NAME", "");
                  // The flag and the name are set together, so whenever the name view is filled,
                  // newPallet has the flag of that same type. Focus then goes to the container
                  // field.
                  PalletpackConditionFragment.this.containerFlg = jsonObject.optString("CONTAINER_FLG", "");
                  TextView txtPalletTypeName = (TextView)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtPalletTypeName);
                  txtPalletTypeName.setText(name);
                  ControlUtil.editTextGetFocus((EditText)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtContainerId));
                }
                else
                {
                  String noPalletType = PalletpackConditionFragment.this.getString(R.string.string_message_no_pallet_type);
                  
                  AlertDialog.Builder builder = new AlertDialog.Builder(
                    PalletpackConditionFragment.this.getActivity()).setCancelable(false)
                    .setTitle(title)
                    .setMessage(noPalletType)
                    .setIcon(R.drawable.info)
                    .setPositiveButton(str_ok, 
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which)
                      {
                        ControlUtil.editTextGetFocus(txtPalletType);
                      }
                    });
                  builder.create().show();
                }
              }
            }
            else if ("CONTAINER".equals(this.type))
            {
              final EditText txtContainerId = (EditText)PalletpackConditionFragment.this.getActivity().findViewById(
                R.id.txtContainerId);
              if (!"S".equals(result.status))
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                  PalletpackConditionFragment.this.getActivity()).setCancelable(false).setTitle(title)
                  .setMessage(result.message).setIcon(R.drawable.info)
                  .setPositiveButton(str_ok, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      ControlUtil.editTextGetFocus(txtContainerId);
                    }
                  });
                builder.create().show();
              }
              else
              {
                JSONArray jsonArray = ((JSONObject)result.object).getJSONObject("data").getJSONArray("item");
                if (jsonArray.length() >= 1)
                {
                  String name = jsonArray.getJSONObject(0).optString("NAME", "");
                  // With no name view for containers, setting containerName is what stops repeated
                  // lookups. Focus then moves to the remark field.
                  PalletpackConditionFragment.this.containerName = name;
                  ControlUtil.editTextGetFocus((EditText)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtRemark));
                }
                else
                {
                  String noContainer = PalletpackConditionFragment.this.getString(R.string.string_message_no_container);
                  
                  AlertDialog.Builder builder = new AlertDialog.Builder(
                    PalletpackConditionFragment.this.getActivity()).setCancelable(false).setTitle(title)
                    .setMessage(noContainer).setIcon(R.drawable.info)
                    .setPositiveButton(str_ok, 
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which)
                      {
                        ControlUtil.editTextGetFocus(txtContainerId);
                      }
                    });
                  builder.create().show();
                }
              }
            }
            else if ("MARKING".equals(this.type))
            {
              final EditText txtMarking = (EditText)PalletpackConditionFragment.this.getActivity().findViewById(
                R.id.txtMarking);
              if (!"S".equals(result.status))
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                  PalletpackConditionFragment.this.getActivity()).setCancelable(false).setTitle(title)
                  .setMessage(result.message).setIcon(R.drawable.info)
                  .setPositiveButton(str_ok, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      ControlUtil.editTextGetFocus(txtMarking);
                    }
                  });
                builder.create().show();
              }
              else
              {
                JSONArray jsonArray = ((JSONObject)result.object).getJSONObject("data").getJSONArray("item");
                if (jsonArray.length() >= 1)
                {
                  String name = jsonArray.getJSONObject(0).optString("NAME", "");
                  // markingName plays the same role for marking; once a marking is resolved, focus
                  // goes to the department field.
                  PalletpackConditionFragment.this.markingName = name;
                  ControlUtil.editTextGetFocus((EditText)PalletpackConditionFragment.this.getActivity().findViewById(R.id.txtDept));
                }
                else
                {
                  String noMarking = PalletpackConditionFragment.this.getString(R.string.string_message_no_marking);
                  
                  AlertDialog.Builder builder = new AlertDialog.Builder(
                    PalletpackConditionFragment.this.getActivity()).setCancelable(false).setTitle(title)
                    .setMessage(noMarking).setIcon(R.drawable.info)
                    .setPositiveButton(str_ok, 
                    new DialogInterface.OnClickListener()
                    {
                      public void onClick(DialogInterface dialog, int which)
                      {
                        ControlUtil.editTextGetFocus(txtMarking);
                      }
                    });
                  builder.create().show();
                }
              }
            }
          }
        }
        catch (Exception ex)
        {
          // A malformed success reply, such as one without data.item, ends up here and is shown as
          // a toast.
          ProgressDialogUtil.dismissProgressDialog();
          Toast.makeText(PalletpackConditionFragment.this.getActivity(), 
            ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        finally
        {
          PalletpackConditionFragment.this.setEnablement(true);
        }
      }
    }

    /**
     * Callback for passing interactions from this fragment to its host.
     */
    public interface OnFragmentInteractionListener {
        /**
         * A single-method callback that passes a Uri to the host.
         */
        void onFragmentInteraction(Uri uri);
    }
}
