/*
 * Compares the installed app version with version strings, chiefly the "vername" served in the
 * verinfo group of ColettoXmlData. The constructor first reads the installed versionName, then
 * records the served vername in VersionUpPref. Each comparison splits both strings on dots and
 * requires exactly three parts. It then compares the major, minor and patch parts as integers in
 * turn. A part that is not a number makes Integer.valueOf throw NumberFormatException out of the
 * method.
 */
package com.privinex.coletto.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cf.common.android.VersionUpPref;
import com.privinex.coletto.utils.StrUtils;

public class VersionInfoManager {
	ColettoXmlData xmlData = null;
	VersionUpPref versionUpPref = null;
	/**
	 * Used when the package lookup fails.
	 */
	String currentVersion = "0.0.0";
	Context context;
	
	/**
	 * コンストラクタ
	 * @param coletto_xml_data
	 */
	public VersionInfoManager(Context context, ColettoXmlData coletto_xml_data) {
		this.context = context;
		xmlData = coletto_xml_data;
		versionUpPref = new VersionUpPref(context);
		
		try {
			PackageInfo pkgInfo;
			// Reads this app's own package info to get its versionName.
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			currentVersion = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Runs last, after xmlData has been assigned.
		setVersionInfo();
	}

	
    /**
     * 新しいバージョンが存在するかの判定
     * @return
     */
    public boolean hasNewVersion() {

        /** 設定値で判定 */
        String upversion = xmlData.getInfo("verinfo").get("vername");
        // A missing or empty served vername means no update.
        if (upversion == null || upversion.equals("")) {
            return false;
        }
        String[] upversionArray = upversion.split("\\.");
        String[] currentversionArray = currentVersion.split("\\.");

        if (upversionArray.length != 3) {
            return false;

        } else if (currentversionArray.length != 3) {
            // 現在バージョンの文字列が正しくない場合はバージョンアップしない
            return false;

        } else if (Integer.valueOf(upversionArray[0]) > Integer.valueOf(currentversionArray[0])){
            // For example, a served "2.0.0" against an installed "1.9.9" returns true on the major
            // part alone.
            return true;

        } else if (Integer.valueOf(upversionArray[0]) < Integer.valueOf(currentversionArray[0])){
            return false;

        } else if (Integer.valueOf(upversionArray[1]) > Integer.valueOf(currentversionArray[1])){
            return true;

        } else if (Integer.valueOf(upversionArray[1]) < Integer.valueOf(currentversionArray[1])){
            return false;

        }else if (Integer.valueOf(upversionArray[2]) > Integer.valueOf(currentversionArray[2])){
            return true;

        }else if (Integer.valueOf(upversionArray[2]) < Integer.valueOf(currentversionArray[2])){
            return false;

        } else{
            // Equal versions do not count as newer.
            return false;

        }
    }

    
    /**
     * 強制ダイアログの判定
     * @return
     */
    public boolean needForceVerUp() {

        /** 設定値で判定 */
        return "1".equals(xmlData.getInfo("verinfo").get("forceverup"));
    }

    
    public boolean isNotified() {
    	return versionUpPref.isNotified();
    }
	
    public void setNotify() {
    	versionUpPref.setNotify();
    }

    
    
    private void setVersionInfo() {

        VersionUpPref pref = new VersionUpPref(context);
        // Writes the served vername to VersionUpPref only when it differs from the stored value,
        // and skips the check when xmlData is null.
        if ((xmlData != null) && (!pref.getVersion().equals(xmlData.getInfo("verinfo").get("vername")))) {
            pref.setVersion(xmlData.getInfo("verinfo").get("vername"));
        }
    }

    
	/**
	 * 現状のバージョンと比べて引数の方が同じ・もしくは大きい場合は true
	 * @param ver
	 * @return
	 */
	public boolean isCurrentVersionSmallerOrEqual(String ver) {
		boolean retval = false;
		
		// Equivalent to StrUtils.isEmpty(ver): an empty ver gives false.
		if(!StrUtils.isEmpty(ver) == false) {
			return retval;
		}
		
		/** 同じ場合は true */
		if(ver.equals(currentVersion) == true) {
			// Identical strings are accepted without parsing.
			return true;
		}
		
		String[] retverArray       = ver.split("\\.");
		String[] currentversionArray = currentVersion.split("\\.");

		// Either string without exactly three parts gives false.
		if ((retverArray.length != 3) || (currentversionArray.length != 3)) {
			return retval;
			
		} else if (Integer.valueOf(retverArray[0]) > Integer.valueOf(currentversionArray[0])){
			return true;

		} else if (Integer.valueOf(retverArray[0]) < Integer.valueOf(currentversionArray[0])){
			return retval;

		} else if (Integer.valueOf(retverArray[1]) > Integer.valueOf(currentversionArray[1])){
			// For example, ver "1.3.0" against an installed "1.2.5" returns true at the minor
			// part.
			return true;

		} else if (Integer.valueOf(retverArray[1]) < Integer.valueOf(currentversionArray[1])){
			return retval;

		}else if (Integer.valueOf(retverArray[2]) > Integer.valueOf(currentversionArray[2])){
				return true;

		}else if (Integer.valueOf(retverArray[2]) < Integer.valueOf(currentversionArray[2])){
				return retval;

		} else{
			// Reached when every part is numerically equal but the strings differ, e.g. "1.02.0"
			// against "1.2.0", which counts as equal.
			return true;
		}
	}

	
	/**
	 * 現状のバージョンと比べて引数の方が同じ・もしくは小さい場合は true
	 * @param ver
	 * @return
	 */
	public boolean isCurrentVersionLargerOrEqual(String ver) {
		boolean retval = false;
		
		// This is the mirror of the method above: it is true when the installed version is at
		// least ver.
		if(StrUtils.isEmpty(ver) == true) {
			return retval;
		}
		
		/** 同じ場合は true */
		if(ver.equals(currentVersion) == true) {
			return true;
		}
		
		String[] retverArray       = ver.split("\\.");
		String[] currentversionArray = currentVersion.split("\\.");

		if ((retverArray.length != 3) || (currentversionArray.length != 3)) {
			return retval;
			
		} else if (Integer.valueOf(retverArray[0]) > Integer.valueOf(currentversionArray[0])){
			// For example, ver "3.0.0" against an installed "2.9.9" gives false on the major part.
			return retval;
			
		} else if (Integer.valueOf(retverArray[0]) < Integer.valueOf(currentversionArray[0])){
			return true;
			
		} else if (Integer.valueOf(retverArray[1]) > Integer.valueOf(currentversionArray[1])){
			return retval;
			
		} else if (Integer.valueOf(retverArray[1]) < Integer.valueOf(currentversionArray[1])){
			return true;
			
		}else if (Integer.valueOf(retverArray[2]) > Integer.valueOf(currentversionArray[2])){
			return retval;
			
		}else if (Integer.valueOf(retverArray[2]) < Integer.valueOf(currentversionArray[2])){
			return true;

		} else{
			// Parts that are numerically equal count as equal, so the result is true.
			return true;
		}
	}

}
