/*
 * Maps an app code taken from an EpbApp record to the Activity that handles it, and launches that
 * Activity from the caller. invokeApp reads appCode and appName. It walks one if/else chain of
 * exact string comparisons, builds an explicit Intent for the matching screen and, in most
 * branches, adds HH_TYPE, APP_CODE and APP_NAME extras before calling startActivity on the caller.
 * Nothing is stored between calls, and a code that matches no branch launches nothing. Some codes
 * share one Activity and differ only in the extras they send.
 */
package com.bririren.epb_handheld.login;

import android.app.Activity;
import android.content.Intent;

import com.bririren.epb_handheld.autonfgrwo.AutonFgrwoActivity;
import com.bririren.epb_handheld.autonfgrwo2.AutonFgrwo2Activity;
import com.bririren.epb_handheld.autongrpo.AutongrpoActivity;
import com.bririren.epb_handheld.batchpickcheck.BatchPickcheckActivity;
import com.bririren.epb_handheld.batchpicklist.BatchPicklistActivity;
import com.bririren.epb_handheld.batchstockin.BatchStockinActivity;
import com.bririren.epb_handheld.binrep.BinRepActivity;
import com.bririren.epb_handheld.binreplacement.BinReplacementActivity;
import com.bririren.epb_handheld.bintake.BinTakeActivity;
import com.bririren.epb_handheld.bintakeplan.BintakeplanActivity;
import com.bririren.epb_handheld.bintransfer.BinTransferActivity;
import com.bririren.epb_handheld.bluetoothdevice.BluetoothDeviceActivity;
import com.bririren.epb_handheld.bluetoothprinter.ui.PrinterSettingActivity;
import com.bririren.epb_handheld.changepricesj.ChangepricesjActivity;
import com.bririren.epb_handheld.damagesj.DamagesjActivity;
import com.bririren.epb_handheld.doso.DosoActivity;
import com.bririren.epb_handheld.ecorderdelivery.EcorderDeliveryActivity;
import com.bririren.epb_handheld.ecorderpicking.EcorderPickingActivity;
import com.bririren.epb_handheld.entity.EpbApp;
import com.bririren.epb_handheld.grnosrcsj.GrnosrcsjActivity;
import com.bririren.epb_handheld.grpo.GrpoActivity;
import com.bririren.epb_handheld.grposj.GrposjActivity;
import com.bririren.epb_handheld.haemail.HaEmailActivity;
import com.bririren.epb_handheld.idatarfid.IdataRfidActivity;
import com.bririren.epb_handheld.invin.InvinActivity;
import com.bririren.epb_handheld.invoutrsj.InvoutrsjActivity;
import com.bririren.epb_handheld.invtrn1.Invtrn1Activity;
import com.bririren.epb_handheld.invtrn2.Invtrn2Activity;
import com.bririren.epb_handheld.invtrnrsj.InvtrnrsjActivity;
import com.bririren.epb_handheld.jhenjhuanbatchdo.JhenJhuanBatchDoActivity;
import com.bririren.epb_handheld.jhenjhuando.JhenJhuanDoActivity;
import com.bririren.epb_handheld.mlstockin.MlstockinActivity;
import com.bririren.epb_handheld.mlstockout.MlstockoutActivity;
import com.bririren.epb_handheld.modifypricesj.ModifyPricesjActivity;
import com.bririren.epb_handheld.palletpack.PalletpackActivity;
import com.bririren.epb_handheld.picklist.PicklistActivity;
import com.bririren.epb_handheld.pickpack.PickPackActivity;
import com.bririren.epb_handheld.picktrucknote.PickTrucknoteActivity;
import com.bririren.epb_handheld.putaway.PutawayActivity;
import com.bririren.epb_handheld.replenishmentsj.ReplenishmentsjActivity;
import com.bririren.epb_handheld.rncrncr.RncrncrActivity;
import com.bririren.epb_handheld.rns.RnsActivity;
import com.bririren.epb_handheld.rnsrnsr.RnsrnsrActivity;
import com.bririren.epb_handheld.rnssj.RnssjActivity;
import com.bririren.epb_handheld.sales.SalesActivity;
import com.bririren.epb_handheld.sjshelf.SjShelfActivity;
import com.bririren.epb_handheld.sjskuinfo.SjSkuInfoActivity;
import com.bririren.epb_handheld.sqc.SqcActivity;
import com.bririren.epb_handheld.stockbinenquiry.StockBinEnquiryActivity;
import com.bririren.epb_handheld.stockenquiry.StockEnquiryActivity;
import com.bririren.epb_handheld.stocktake.StockTakeActivity;
import com.bririren.epb_handheld.stocktakeoffline.StockTakeOfflineActivity;
import com.bririren.epb_handheld.suhanggrpo.SuhangGrpoActivity;
import com.bririren.epb_handheld.trucknotesj.TrucknotesjActivity;
import com.bririren.epb_handheld.whtrnir.WhTrnIrActivity;
import com.bririren.epb_handheld.whtrnti.WhTrnTiActivity;
import com.bririren.epb_handheld.zebrarfid.ZebraRfidActivity;

/**
 * Has no fields and no instances; its one static method is the whole lookup table from app code to
 * screen.
 */
public class AppInvoke {
	
	/**
	 * Precondition: epbApp must be non-null because its fields are read at once, and activity must
	 * be able to start another Activity. Nothing is returned or reported: the only effect is at
	 * most one startActivity call, so the caller cannot tell whether a code was recognised. To add
	 * a screen, append another else-if with an exact code literal and the extras its target
	 * Activity reads.
	 */
	public static void invokeApp(Activity activity, EpbApp epbApp) {
		
		// Each comparison puts the literal first, so a null appCode matches no branch and the
		// method returns without throwing. Matching is exact and case-sensitive, so a lower-case
		// code or one with trailing spaces also falls through.
		String appCode = epbApp.appCode;
		// appName is never inspected here; it is only forwarded as APP_NAME, so a null name
		// arrives in the target as a null extra.
		String appName = epbApp.appName;
	
		// Every branch builds an explicit Intent that names the target class; the Context only
		// supplies the package. The launch goes through the calling Activity, so no new-task flag
		// is needed. All code literals are distinct, so branch order matters only if a duplicate
		// is ever added, and then the earlier branch wins.
		if("HASTOCKENQ".equals(appCode)) {
			//Stock Enquiry
        	Intent intent = new Intent(activity.getBaseContext(), StockEnquiryActivity.class);
            // No extras are attached, so StockEnquiryActivity gets null for any HH_TYPE, APP_CODE
            // or APP_NAME it reads with getStringExtra.
            activity.startActivity(intent);
		}else if("HAGRPO".equals(appCode)) {
			//GRPO
        	Intent intent = new Intent(activity.getBaseContext(), GrpoActivity.class);
        	// HH_TYPE follows the rule used by many branches of swapping the leading HA of the
        	// code for HH7: HAGRPO becomes HH7GRPO. Each value is written out as a literal, so
        	// renaming a code leaves its HH_TYPE unchanged unless both are edited.
        	intent.putExtra("HH_TYPE", "HH7GRPO");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABSTOCKIN".equals(appCode)) {
			//Batch Stock In
        	Intent intent = new Intent(activity.getBaseContext(), BatchStockinActivity.class);
        	intent.putExtra("HH_TYPE", "HH7BSTOCKIN");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAGRPOAUTON".equals(appCode)) {
			//GRPO (Auto-Numbering)
        	Intent intent = new Intent(activity.getBaseContext(), AutongrpoActivity.class);
        	intent.putExtra("HH_TYPE", "HH7GRPOAUTON");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAFGRWOAUTON".equals(appCode)) {
			//Finished Goods Received against WO (Auto-Numbering)
        	Intent intent = new Intent(activity.getBaseContext(), AutonFgrwoActivity.class);
        	intent.putExtra("HH_TYPE", "HH7FGRWOAUTON");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAFGRWO2AUTON".equals(appCode)) {
			//Finished Goods Received against WO (Auto-Numbering-2)
        	Intent intent = new Intent(activity.getBaseContext(), AutonFgrwo2Activity.class);
        	// HAFGRWO2AUTON becomes HH7FGRWO2AUTON by the same HA to HH7 rule. It opens its own
        	// Activity instead of sharing the one used by HAFGRWOAUTON.
        	intent.putExtra("HH_TYPE", "HH7FGRWO2AUTON");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNR".equals(appCode)){
			//Return Stock Transfer In
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn1Activity.class);
        	// Invtrn1Activity is opened by five codes: HAINVTRNR, HAINVTRNRTMP, HAINVTRNI,
        	// HAINVTRNN and HAINVOUT. The extras are the only difference between these launches,
        	// so each branch that targets it must keep sending distinct values.
        	intent.putExtra("HH_TYPE", "HH7INVTRNR");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNRTMP".equals(appCode)){
			//Return Stock Transfer (TMP) In
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn1Activity.class);
        	// Differs from the branch above only in the HH_TYPE and APP_CODE values it sends:
        	// HH7INVTRNRTMP against HH7INVTRNR.
        	intent.putExtra("HH_TYPE", "HH7INVTRNRTMP");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNI".equals(appCode)){
			//Opt/Inital Stock Transfer In
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn1Activity.class);
        	intent.putExtra("HH_TYPE", "HH7INVTRNI");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNN".equals(appCode)){
			//Stock Transfer
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn1Activity.class);
        	// Unlike the three transfer-in branches above, HH_TYPE is the raw app code.
        	// Invtrn1Activity therefore sees HAINVTRNN and not an HH7 form, and any HH_TYPE check
        	// there must match this spelling.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVOUT".equals(appCode)){
			//Stock Out
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn1Activity.class);
        	// Same as the branch above: HH_TYPE is the code HAINVOUT itself, identical to
        	// APP_CODE.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRN-R".equals(appCode)){
			//Return Stock Transfer Out (serial item)
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn2Activity.class);
        	// Invtrn2Activity is shared by three codes. The hyphen in HAINVTRN-R is kept in
        	// HH_TYPE as HH7INVTRN-R, so string comparisons in the target must include it.
        	intent.putExtra("HH_TYPE", "HH7INVTRN-R");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNIR".equals(appCode)){
			//Opt/Inital Stock Transfer In (non-serial item)
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn2Activity.class);
        	intent.putExtra("HH_TYPE", "HH7INVTRNIR");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNTI".equals(appCode)){
			//Batch Opt Stock Transfer In(non-serial item)
        	Intent intent = new Intent(activity.getBaseContext(), Invtrn2Activity.class);
        	intent.putExtra("HH_TYPE", "HH7INVTRNTI");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVIN".equals(appCode)){
			//Loose Stock In
        	Intent intent = new Intent(activity.getBaseContext(), InvinActivity.class);
        	// HH_TYPE is a literal equal to the app code instead of an HH7 value, which gives the
        	// same result as passing appCode.
        	intent.putExtra("HH_TYPE", "HAINVIN");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HASTOCKTAKE".equals(appCode)){
			//Stock Take
        	Intent intent = new Intent(activity.getBaseContext(), StockTakeActivity.class);
        	intent.putExtra("HH_TYPE", "HASTOCKTAKE");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HASTOCKTAKEOFFLINE".equals(appCode)){
			//Stock Take Offline
        	Intent intent = new Intent(activity.getBaseContext(), StockTakeOfflineActivity.class);
        	// Passing appCode as HH_TYPE makes the HH_TYPE and APP_CODE extras identical for this
        	// screen.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABPICKLIST".equals(appCode)){
			//Batch Picking
        	Intent intent = new Intent(activity.getBaseContext(), BatchPicklistActivity.class);
        	intent.putExtra("HH_TYPE", "HH7BPICKLIST");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABPICKCHECK".equals(appCode)){
			//Batch Picking Check
        	Intent intent = new Intent(activity.getBaseContext(), BatchPickcheckActivity.class);
        	intent.putExtra("HH_TYPE", "HH7BPICKCHECK");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAPICKLIST".equals(appCode)){
			//Picking
        	Intent intent = new Intent(activity.getBaseContext(), PicklistActivity.class);
        	intent.putExtra("HH_TYPE", "HH7PICKLIST");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAPICKPACK".equals(appCode)){
			//Pick-Pack
        	Intent intent = new Intent(activity.getBaseContext(), PickPackActivity.class);
        	intent.putExtra("HH_TYPE", "HH7PICKPACK");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAPICKTRUCK".equals(appCode)){
			//Pick Trucknote
        	Intent intent = new Intent(activity.getBaseContext(), PickTrucknoteActivity.class);
        	// HH_TYPE is the app code written as a literal, unlike the HH7 values sent by the
        	// picking branches just above.
        	intent.putExtra("HH_TYPE", "HAPICKTRUCK");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABINTRANS".equals(appCode)){
			//Bin Transfer
        	Intent intent = new Intent(activity.getBaseContext(), BinTransferActivity.class);
        	// BinTransferActivity is opened by both HABINTRANS and HABINSTOCKENQ. Because HH_TYPE
        	// and APP_CODE carry the matched code, these two extras are the only difference
        	// between the launches.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABINSTOCKENQ".equals(appCode)){
			//Bin Stock Enquiry
        	Intent intent = new Intent(activity.getBaseContext(), BinTransferActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABINTAKE".equals(appCode)){
			//Bin Take
        	Intent intent = new Intent(activity.getBaseContext(), BinTakeActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABINTAKEPLAN".equals(appCode)){
			//Bin Take Plan
        	Intent intent = new Intent(activity.getBaseContext(), BintakeplanActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABINREPLACEMENT".equals(appCode)){
			//Bin Stock Replacement
        	Intent intent = new Intent(activity.getBaseContext(), BinReplacementActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAECORDERPICK".equals(appCode)){
			//E-Commerce Picking
        	Intent intent = new Intent(activity.getBaseContext(), EcorderPickingActivity.class);
        	// E-commerce picking follows the HA to HH7 rule: HAECORDERPICK becomes HH7ECORDERPICK.
        	intent.putExtra("HH_TYPE", "HH7ECORDERPICK");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAECORDERDELIVERY".equals(appCode)){
			//E-Commerce Delivery
        	Intent intent = new Intent(activity.getBaseContext(), EcorderDeliveryActivity.class);
        	intent.putExtra("HH_TYPE", "HAECORDERDELIVERYs");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABLUETOOTHPRINTER".equals(appCode)){
			//Bluetooth Printer
        	Intent intent = new Intent(activity.getBaseContext(), PrinterSettingActivity.class);
            // As in the stock enquiry branch, PrinterSettingActivity is started with no extras.
            activity.startActivity(intent);
		}else if("HABLUETOOTHDEVICE".equals(appCode)){
			//Bluetooth Device
        	Intent intent = new Intent(activity.getBaseContext(), BluetoothDeviceActivity.class);
        	// APP_NAME is not sent, so a lookup of it in BluetoothDeviceActivity yields null.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
            activity.startActivity(intent);
		}else if("HAPALLETPACK".equals(appCode)){
			//Pallet Pack
        	Intent intent = new Intent(activity.getBaseContext(), PalletpackActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAMLSTOCKIN".equals(appCode)){
			//Multi Level Stock In
        	Intent intent = new Intent(activity.getBaseContext(), MlstockinActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAMLSTOCKOUT".equals(appCode)){
			//Multi Level Stock Out
        	Intent intent = new Intent(activity.getBaseContext(), MlstockoutActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HARNS".equals(appCode)){
			//Sales Return(Serial)
        	Intent intent = new Intent(activity.getBaseContext(), RnsActivity.class);
        	intent.putExtra("HH_TYPE", "HH7RNS");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HARNSRNSR".equals(appCode)){
			//Sales Return(Serial)
        	Intent intent = new Intent(activity.getBaseContext(), RnsrnsrActivity.class);
        	// Sends the same HH_TYPE value, HH7RNS, as the HARNS branch. The two launches differ
        	// in target class and in APP_CODE.
        	intent.putExtra("HH_TYPE", "HH7RNS");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVTRNRSJ".equals(appCode)){
			//Return Stock Transfer In
        	Intent intent = new Intent(activity.getBaseContext(), InvtrnrsjActivity.class);
        	// HH7INVTRNRSJ here and HH7INVOUTRSJ below follow the HA to HH7 rule. They go to their
        	// own activities instead of the shared Invtrn1Activity.
        	intent.putExtra("HH_TYPE", "HH7INVTRNRSJ");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAINVOUTRSJ".equals(appCode)){
			//Return Stock Transfer Out
        	Intent intent = new Intent(activity.getBaseContext(), InvoutrsjActivity.class);
        	intent.putExtra("HH_TYPE", "HH7INVOUTRSJ");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HACHANGEPRICESJ".equals(appCode)){
			//Change Prices
        	Intent intent = new Intent(activity.getBaseContext(), ChangepricesjActivity.class);
            // No extras are attached for the price-change screen, so every extra read there is
            // null.
            activity.startActivity(intent);
		}else if("HATRUCKNOTESJ".equals(appCode)){
			//Truck Note
        	Intent intent = new Intent(activity.getBaseContext(), TrucknotesjActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAGRSJ".equals(appCode)){
			//GR Inspection
        	Intent intent = new Intent(activity.getBaseContext(), GrnosrcsjActivity.class);
        	// HAGRSJ becomes HH7GRSJ by the HA to HH7 rule, even though the target class name is
        	// spelled differently from the code.
        	intent.putExtra("HH_TYPE", "HH7GRSJ");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAGRPOSJ".equals(appCode)){
			//GR
        	Intent intent = new Intent(activity.getBaseContext(), GrposjActivity.class);
        	intent.putExtra("HH_TYPE", "HH7GRPOSJ");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HARNSSJ".equals(appCode)){
			//Batch Sales Return
        	Intent intent = new Intent(activity.getBaseContext(), RnssjActivity.class);
        	intent.putExtra("HH_TYPE", "HH7RNSSJ");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HADAMAGESJ".equals(appCode)){
			//Damage
        	Intent  intent  = new  Intent(activity.getBaseContext(),  DamagesjActivity.class);
            // APP_NAME is left out; only HH_TYPE and APP_CODE reach DamagesjActivity.
            intent.putExtra("HH_TYPE", "HH7DAMAGESJ");
            intent.putExtra("APP_CODE", appCode);
        	activity.startActivity(intent);
		}else if("HAMODIFYPRICESJ".equals(appCode)){
			//Modify Prices
        	Intent intent = new Intent(activity.getBaseContext(), ModifyPricesjActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAREPLENISHMENTSJ".equals(appCode)){
			//Replenishment
        	Intent intent = new Intent(activity.getBaseContext(), ReplenishmentsjActivity.class);
        	// Only HH_TYPE and APP_CODE are sent here; APP_NAME is not.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);            
            activity.startActivity(intent);
		}else if("HASHELFSJ".equals(appCode)
				|| "HASHELFINPUTSJ".equals(appCode)){
			//Shelf Input
        	Intent intent = new Intent(activity.getBaseContext(), SjShelfActivity.class);
        	// Two codes share this branch. HH_TYPE and APP_CODE carry whichever code matched, so
        	// SjShelfActivity receives either HASHELFSJ or HASHELFINPUTSJ in both extras.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HASKUINFOSJ".equals(appCode)){
			//SKU Information Enquiry
        	Intent intent = new Intent(activity.getBaseContext(), SjSkuInfoActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAGRPOSUHANG".equals(appCode)) { 
			//GRPO (Auto-Numbering, Non-SKU)
        	Intent intent = new Intent(activity.getBaseContext(), SuhangGrpoActivity.class);
        	// For this branch and the next two, HH_TYPE equals the code, so each target Activity
        	// receives the same string twice.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HARNCRNCR".equals(appCode)) {
			//Return credit note (auto-numbering)
        	Intent intent = new Intent(activity.getBaseContext(), RncrncrActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HADOSO".equals(appCode)) {
			//DO and SO Enquiry
        	Intent intent = new Intent(activity.getBaseContext(), DosoActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HASQC".equals(appCode)) {
			//SQC
        	Intent intent = new Intent(activity.getBaseContext(), SqcActivity.class);
        	// For SQC, putaway, bin replenishment, stock bin enquiry and the two wastage transfers
        	// below, HH_TYPE is a literal identical to the app code.
        	intent.putExtra("HH_TYPE", "HASQC");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAPUTAWAY".equals(appCode)) {
			//Putaway (Goods Received)
        	Intent intent = new Intent(activity.getBaseContext(), PutawayActivity.class);
        	intent.putExtra("HH_TYPE", "HAPUTAWAY");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HABINREP".equals(appCode)) {
			//Bin Replenishment 
        	Intent intent = new Intent(activity.getBaseContext(), BinRepActivity.class);
        	intent.putExtra("HH_TYPE", "HABINREP");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HASTOCKBINENQ".equals(appCode)) {
			//Stock Bin Enquiry
        	Intent intent = new Intent(activity.getBaseContext(), StockBinEnquiryActivity.class);
        	intent.putExtra("HH_TYPE", "HASTOCKBINENQ");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAWHTRNIR".equals(appCode)) {
			//Wastage Transfer In Return 
        	Intent intent = new Intent(activity.getBaseContext(), WhTrnIrActivity.class);
        	intent.putExtra("HH_TYPE", "HAWHTRNIR");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAWHTRNTI".equals(appCode)) {
			//Wastage Transfer In
        	Intent intent = new Intent(activity.getBaseContext(), WhTrnTiActivity.class);
        	intent.putExtra("HH_TYPE", "HAWHTRNTI");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HADOJJ".equals(appCode)) {
			//Delivery Order
        	Intent intent = new Intent(activity.getBaseContext(), JhenJhuanBatchDoActivity.class);
        	// HADOJJ goes to the batch variant, while the next three codes all open
        	// JhenJhuanDoActivity. For those three, the code forwarded as HH_TYPE and APP_CODE is
        	// the only thing that tells the launches apart.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAFGRJJ".equals(appCode)) {
			//Finished Goods Receipt Order
        	Intent intent = new Intent(activity.getBaseContext(), JhenJhuanDoActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAMATIJJ".equals(appCode)) {
			//Material Issue Order
        	Intent intent = new Intent(activity.getBaseContext(), JhenJhuanDoActivity.class);
        	// Second code routed to JhenJhuanDoActivity; it differs from HAFGRJJ only in the code
        	// it forwards.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAJOBJJ".equals(appCode)) {
			
        	// Third code routed to JhenJhuanDoActivity, with the same extras pattern as the two
        	// branches above.
        	Intent intent = new Intent(activity.getBaseContext(), JhenJhuanDoActivity.class);
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAMSALES".equals(appCode)){
        	Intent intent = new Intent(activity.getBaseContext(), SalesActivity.class);
        	// HH_TYPE is the fixed value HHSALE. It follows neither the HH7 rule nor the app code,
        	// so any HH_TYPE check in SalesActivity has to use this literal.
        	intent.putExtra("HH_TYPE", "HHSALE");
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAEMAIL".equals(appCode)){
        	Intent intent = new Intent(activity.getBaseContext(), HaEmailActivity.class);
        	// HH_TYPE is the code itself, HAEMAIL, matching APP_CODE.
        	intent.putExtra("HH_TYPE", appCode);
        	intent.putExtra("APP_CODE", appCode);
        	intent.putExtra("APP_NAME", appName);
            activity.startActivity(intent);
		}else if("HAZEBRARFID".equals(appCode)){
			Intent intent = new Intent(activity.getBaseContext(), ZebraRfidActivity.class);
			// The HH_TYPE literal equals the app code, so this is the same as passing appCode.
			intent.putExtra("HH_TYPE", "HAZEBRARFID");
			intent.putExtra("APP_CODE", appCode);
			intent.putExtra("APP_NAME", appName);
			activity.startActivity(intent);
		}else if("HAIDATARFID".equals(appCode)){
			Intent intent = new Intent(activity.getBaseContext(), IdataRfidActivity.class);
			// This is the last branch. A code that matches none of the literals leaves the method
			// without a launch, a log entry or an error shown to the user.
			intent.putExtra("HH_TYPE", appCode);
			intent.putExtra("APP_CODE", appCode);
			intent.putExtra("APP_NAME", appName);
			activity.startActivity(intent);
		}
			
	}
	
	
	
	
	

}
