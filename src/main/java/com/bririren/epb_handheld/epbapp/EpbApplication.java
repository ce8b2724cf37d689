/*
 * Keeps the app-wide setting and info objects in memory and stores them as serialized values under
 * the "SETTING" and "INFO" keys of the private "GLOBAL" shared preferences. Both objects are
 * loaded when the process starts, before the language code is read. Callers change the public
 * fields and then call the matching save method. Each get method falls back to a new empty object
 * when the read throws. Each clear method removes the key with a synchronous commit and then
 * resets the in-memory copy.
 */
package com.bririren.epb_handheld.epbapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bririren.epb_handheld.common.EpbFunction;
import com.bririren.epb_handheld.common.SharedPreferenceUtil;
import com.bririren.epb_handheld.entity.EpbInfo;
import com.bririren.epb_handheld.entity.EpbSetting;
import com.bririren.epb_handheld.entity.EpbUser;

public class EpbApplication extends Application {
	public  EpbSetting m_epbSetting;
	public  EpbInfo    m_epbInfo;
	public  String     charset = "eng";
	
	@Override
	public void onCreate() {
		super.onCreate();
		m_epbSetting = getSetting();
		m_epbInfo    = getInfo();
		// Replaces the "eng" default with the value from EpbFunction.getEpbLang.
		charset      = EpbFunction.getEpbLang(this);
	}
	
	public EpbSetting getSetting(){
    	try{
        	SharedPreferences sharedPref = getSharedPreferences("GLOBAL",Context.MODE_PRIVATE);
    		EpbSetting setting = (EpbSetting)SharedPreferenceUtil.getSerializableObject(sharedPref, "SETTING");
    		return setting;
    	} 
		catch (Exception e){
			// Any failure while reading or casting the stored object gives a fresh default instead
			// of reaching onCreate.
			return new EpbSetting();
		}
    }
    public void saveSetting(){
    	try{
        	SharedPreferences sharedPref = getSharedPreferences("GLOBAL",Context.MODE_PRIVATE);
        	// Any exception is swallowed, so callers get no signal that the save failed.
        	SharedPreferenceUtil.saveSerializableObject(sharedPref, "SETTING", m_epbSetting);
    	} 
		catch (Exception e){}
    }
    public void clearSetting(){
    	try{
        	SharedPreferences sharedPref = getSharedPreferences("GLOBAL",Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = sharedPref.edit();
        	editor.remove("SETTING");
            // commit writes synchronously, so the key is gone from storage before the in-memory
            // object is reset.
            editor.commit();
            m_epbSetting = new EpbSetting();
    	} 
		catch (Exception e){}
    }
    
    public EpbInfo getInfo(){
    	try{
        	SharedPreferences sharedPref = getSharedPreferences("GLOBAL",Context.MODE_PRIVATE);
        	EpbInfo info = (EpbInfo)SharedPreferenceUtil.getSerializableObject(sharedPref, "INFO");
    		return info;
    	} 
		catch (Exception e){
			return new EpbInfo();
		}
    }
    public void saveInfo(){
    	try{
        	SharedPreferences sharedPref = getSharedPreferences("GLOBAL",Context.MODE_PRIVATE);
        	SharedPreferenceUtil.saveSerializableObject(sharedPref, "INFO", m_epbInfo);
    	} 
		catch (Exception e){}
    }
    public void clearInfo(){
    	try{
        	SharedPreferences sharedPref = getSharedPreferences("GLOBAL",Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = sharedPref.edit();
        	editor.remove("INFO");
        	editor.commit();
        	// Unlike clearSetting, only the user inside info is replaced and the rest of m_epbInfo
        	// stays in memory. If m_epbInfo is null, the exception is swallowed after the key has
        	// already been removed.
        	m_epbInfo.m_epbUser = new EpbUser();
    	} 
		catch (Exception e){}
    }

	public EpbSetting getM_epbSetting() {
		return m_epbSetting;
	}

	public void setM_epbSetting(EpbSetting m_epbSetting) {
		this.m_epbSetting = m_epbSetting;
	}

	public EpbInfo getM_epbInfo() {
		return m_epbInfo;
	}

	public void setM_epbInfo(EpbInfo m_epbInfo) {
		this.m_epbInfo = m_epbInfo;
	}
}
