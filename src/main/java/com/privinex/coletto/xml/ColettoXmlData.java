/*
 * Turns a pulled XML document into a map of named groups, where each group maps tag names to their
 * text. parseData walks the parser events once and files the text of each recognised start tag
 * into one of eleven group maps. After the walk it puts only the non-empty groups into the result,
 * under fixed keys such as "params" or "verinfo". getInfo reads one group back from the data held
 * by XmlData. For an absent group it hands out an empty map, so lookups in the managers yield null
 * instead of failing.
 */
package com.privinex.coletto.xml;

import com.cf.common.android.CommonException;
import com.cf.common.android.XmlData;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ColettoXmlData extends XmlData {
    /**
     * Closing tag that stops the walk in parseData before the end of the document.
     */
    protected final String rootTag = "information";

	public ColettoXmlData(XmlPullParser xmlPullParser) {
		super(xmlPullParser);
	}
	
	/**
	 * Never returns null: missing data and a missing group key both give a new empty map, so
	 * getInfo("verinfo").get("vername") is null rather than an exception.
	 */
	public HashMap<String, String> getInfo(String str) {
		HashMap<String, String> retval = new HashMap<String, String>();
		
		if(this.getData() == null)
			return retval;
		else if(this.getData().containsKey(str) == false)
			return retval;
		
		// Every group that parseData stores is a HashMap<String, String>, which this cast relies
		// on.
		return (HashMap<String, String>)this.getData().get(str);
	}
	
	@Override
	protected Map<String, Object> parseData(XmlPullParser parser)
			throws CommonException {
		
		// Maps each group key to its group map; only groups that received at least one tag are
		// added.
		HashMap<String, Object> retval = new HashMap<String, Object>();
		
		// Shared group for the review and present box flags, the banner and dummy schedule
		// settings, and the local push fields.
		HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> quitdialog = new HashMap<String, String>();
        HashMap<String, String> reviewdialog = new HashMap<String, String>();
        HashMap<String, String> verinfo = new HashMap<String, String>();
        HashMap<String, String> function_review_dialog = new HashMap<String, String>();
        HashMap<String, String> request_info = new HashMap<String, String>();
        HashMap<String, String> power_connect_flg = new HashMap<String, String>();
        HashMap<String, String> question_flg = new HashMap<String, String>();
        HashMap<String, String> dialog_display_interval = new HashMap<String, String>();
        HashMap<String, String> new_user_dialog_flg = new HashMap<String, String>();
        HashMap<String, String> after_migration_dialog_interval = new HashMap<String, String>();

		try {
    		// The walk starts from the parser's current event, so the parser must be positioned at
    		// or before the root element.
    		int eventType = parser.getEventType();
    		
    		while (eventType != XmlPullParser.END_DOCUMENT) {
    			// Tag names are matched exactly; unknown start tags are passed over and their text
    			// is never read.
    			if( eventType == XmlPullParser.START_TAG ) {
    				String tag = parser.getName();
    				
    				/** 終了ダイアログ表示切替 */
    				if("quit_dialog_type".equals(tag)) {
    					// nextText reads the element's text and leaves the parser on its end tag,
    					// so the parser.next() at the bottom of the loop moves past this element.
    					// A repeated tag overwrites the earlier value in its group.
    					quitdialog.put("quit_dialog_type", parser.nextText());
    				}
    				
    				
    				/** レビュー促進ポップアップ表示切替 */
    				if("review_dialog_type".equals(tag)) {
    					reviewdialog.put("review_dialog_type", parser.nextText());
    				}
                   
    				/** 最新バージョン名 */
    				if("vername".equals(tag)) {
    					// vername and forceverup share the verinfo group, which VersionInfoManager
    					// reads.
    					verinfo.put("vername", parser.nextText());
    				}
                    
    				/** 強制バージョンアップステータス */
    				if("forceverup".equals(tag)) {
    					verinfo.put("forceverup", parser.nextText());
    				}
        
    				/** 機能レビューポップアップ表示切り替え */
    				if("function_review_dialog_type".equals(tag)) {
    					function_review_dialog.put("function_review_dialog_type", parser.nextText());
    				}
    				
    				/** ウィジェットリクエスト促進ポップアップ表示切り替え */
    				if("request_widget_type".equals(tag)) {
    					request_info.put("request_widget_type", parser.nextText());
    				}
    				
    				/** レビュー欄更新ステータス */
    				if("confirm_review".equals(tag)) {
    					// For example, <confirm_review>1</confirm_review> becomes
    					// params.get("confirm_review") == "1".
    					params.put("confirm_review", parser.nextText());
    				}
    				
    				/** コレットの素本棚向け「プレゼントボックス」の新着マークスイッチ */
    				if("update_present_box".equals(tag)) {
    					params.put("update_present_box", parser.nextText());
    				}
    				
                    /** ダミー予定表示フラグ */
    				if("ad_show_dummy_schedule".equals(tag)) {
    					params.put("ad_show_dummy_schedule", parser.nextText());
    				}
    				
    				/** リスト画面用のバナーの表示/非表示フラグ */
    				if("ad_show_list_banner".equals(tag)) {
    					params.put("ad_show_list_banner", parser.nextText());
    				}
                    
    				/** メイン画面用のバナーの表示/非表示フラグ */
    				if("ad_show_grid_banner".equals(tag)) {
    					params.put("ad_show_grid_banner", parser.nextText());
    				}
    				
    				/** デフォルトアドホミーのバナーの遷移先URL */
    				if("ad_homee_url".equals(tag)) {
    					params.put("ad_homee_url", parser.nextText());
    				}
    				
    				/** デフォルトアドホミーのバナーの遷移先パッケージ名 */
    				if("ad_homee_theme_package".equals(tag)) {
    					params.put("ad_homee_theme_package", parser.nextText());
    				}
    				
    				/** パワーコネクトフラグ */
    				if("powerconnectflg".equals(tag)) {
    					power_connect_flg.put("powerconnectflg", parser.nextText());
    				}
    				
                    /** アンケート表示・非表示設定 */
    				if("question_flg".equals(tag)) {
    					question_flg.put("question_flg", parser.nextText());
    				}
    				
                    /** 未処理バナー・ダイアログ表示間隔 */
    				if("dialog_display_interval".equals(tag)) {
    					dialog_display_interval.put("dialog_display_interval", parser.nextText());
    				}
    				
                    /** 新規ユーザー向けダイアログ表示対象フラグ */
    				if("new_user_dialog_flg".equals(tag)) {
    					new_user_dialog_flg.put("new_user_dialog_flg",  parser.nextText());
    				}
    				
                    /** ２回目起動以降ダイアログ表示間隔 */
    				if("after_migration_dialog_interval".equals(tag)) {
    					after_migration_dialog_interval.put("after_migration_dialog_interval", parser.nextText());
    				}
    				
    				/** ローカルpush */
    				if ("local_push_id".equals(tag)) {
    					// The local push tags form one else-if chain, and each is stored in params
    					// under its tag name exactly as written.
    					params.put("local_push_id", parser.nextText());
    				} else if ("local_push_time".equals(tag)) {
    					params.put("local_push_time", parser.nextText());
    				} else if ("local_push_title".equals(tag)) {
    					params.put("local_push_title", parser.nextText());
    				} else if ("local_push_message".equals(tag)) {
    					params.put("local_push_message", parser.nextText());
    				} else if ("local_push_activate_type".equals(tag)) {
    					params.put("local_push_activate_type", parser.nextText());
    				} else if ("local_push_activatze_url".equals(tag)) {
    					params.put("local_push_activatze_url", parser.nextText());
    				} else if ("local_push_ver_min".equals(tag)) {
    					params.put("local_push_ver_min", parser.nextText());
    				} else if ("local_push_ver_max".equals(tag)) {
    					params.put("local_push_ver_max", parser.nextText());
    				}
    				
    			} else if( eventType == XmlPullParser.END_TAG ) {
				
    				String tag = parser.getName();		
    				// Only the root's end tag matters here, so nothing after </information> is
    				// read.
    				if ( rootTag.equals(tag) ) {
    					break;
    				} 
    			}
			
    			eventType = parser.next();

    		}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during the walk, including parser and I/O errors, is printed and
			// rethrown as CommonException with code 501, so no partial result is returned.
			throw new CommonException(501, "xml parse error.");
		}
		
		// 各HashMapを放り込む
		// reviewdialog
		if(reviewdialog != null && !reviewdialog.isEmpty()) retval.put("review_dialog", reviewdialog);
		
		// quitdialog
		if(quitdialog   != null && !quitdialog.isEmpty())   retval.put("quit_dialog", quitdialog);
		
		// verinfo
		if(verinfo      != null && !verinfo.isEmpty())      retval.put("verinfo",verinfo);
		
		// function_review_dialog
		if(function_review_dialog != null && !function_review_dialog.isEmpty()) retval.put("function_review_dialog", function_review_dialog);
		
		// request_info
		if(request_info != null && !request_info.isEmpty()) retval.put("request_info", request_info);
		
		// params
		if(params       != null && !params.isEmpty())       retval.put("params",       params);
		
        //パワーコネクトフラグ
		if(power_connect_flg  != null && !power_connect_flg.isEmpty()) retval.put("powerconnectflg", power_connect_flg);
		
        //アンケート表示フラグ
		if(question_flg  != null && !question_flg.isEmpty()) retval.put("question_flg", question_flg);
		
        //バナー、ダイアログ表示間隔
		if(dialog_display_interval  != null && !dialog_display_interval.isEmpty()) retval.put("dialog_display_interval", dialog_display_interval);
		
        //新規ユーザー向けダイアログ表示対象フラグ 
		if(new_user_dialog_flg  != null && !new_user_dialog_flg.isEmpty()) retval.put("new_user_dialog_flg", new_user_dialog_flg);
		
        //２回目起動以降ダイアログ表示間隔 
		if(after_migration_dialog_interval  != null && !after_migration_dialog_interval.isEmpty()) retval.put("after_migration_dialog_interval", after_migration_dialog_interval);
		
		// Groups that stayed empty are absent here, and getInfo later answers them with an empty
		// map.
		return retval;
	}

}
