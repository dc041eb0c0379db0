package cf.android.weather;

/**
 * ここにはこのモジュール内で使用されるR.java内リソースアクセスのためのデータを記録します
 *
 */
public final class R {
	/**
	 * ローカルリソースのID群
	 *
	 */
	public final static class string {
		public final static int weather_activate = 2131231353;
		public final static int weather_deactivate = 2131231354;

		public final static int not_select = 2131231320;
		public final static int settings_weather_unselected = 2131231347;

		public final static int inquiry_template_message = 2131230889;
		public final static int mail_enter_here = 2131230891;
		public final static int mail_to_extra_info = 2131230892;

		public final static int app_name = 2131230777;

		public final static int weather_select_prefecture = 2131231367;
		public final static int weather_select_city = 2131231366;

		public final static int settings_weather_desc = 2131231339;
		public final static int settings_weather_title = 2131231344;
		public final static int settings_weather_check_detail = 2131231337;
		public final static int settings_weather_reload = 2131231343;

		public final static int settings_alarm_time_setting = 2131231330;

		public final static int loading = 2131231317;

		public final static int weather_rain_title = 2131231358;

		public final static int weather_please_activate_checkbox = 2131231356;
		
		public final static int weather_rain_pertentage = 2131231357;
		public final static int weather_degrees_celcius = 2131231355;

		// リコメンドアプリのダイアログのボタンラベル文字列
		public final static int reco_app_dialog_btn1_label = 2131230973;
		public final static int reco_app_dialog_btn2_label = 2131230974;
		public final static int reco_app_dialog_btn3_label = 2131230975;

		// リマインドダイアログのメッセージ文字列
		public final static int weather_remind_dialog_message = 2131231361;
		// リマインドダイアログのボタン文字列
		public final static int weather_remind_dialog_button_negative = 2131231359;
		public final static int weather_remind_dialog_button_positive = 2131231360;
	}

	/**
	 * ローカルリソースのID群
	 *
	 */
	public final static class drawable {
		// 天気アイコン
		public final static int weather_sunny_noon = 2130838602;
		public final static int weather_sunny_night = 2130838601;
		public final static int weather_sunny_later_rain_noon = 2130838595;
		public final static int weather_sunny_later_rain_night = 2130838594;
		public final static int weather_sunny_later_snow_noon = 2130838597;
		public final static int weather_sunny_later_snow_night = 2130838596;
		public final static int weather_sunny_later_snow_thunder = 2130838598;
		public final static int weather_sunny_later_cloudy_noon = 2130838593;
		public final static int weather_sunny_later_cloudy_night = 2130838592;
		public final static int weather_sometimes_cloudy_night = 2130838591;
		public final static int weather_sunny_sometimes_cloudy_noon = 2130838603;
		public final static int weather_sunny_later_thunder_noon = 2130838600;
		public final static int weather_sunny_later_thunder_night = 2130838599;
		public final static int weather_sunny_sometimes_thunder_noon = 2130838609;
		public final static int weather_sunny_sometimes_thunder_night = 2130838608;
		public final static int weather_sunny_sometimes_rain_noon = 2130838605;
		public final static int weather_sunny_sometimes_rain_night = 2130838604;
		public final static int weather_sunny_sometimes_snow_noon = 2130838607;
		public final static int weather_sunny_sometimes_snow_night = 2130838606;

		public final static int weather_rain = 2130838564;
		public final static int cf_weather_still_get = 2130837615;
		public final static int cf_weather_still_setting = 2130837616;

		public final static int weather_rain_heavy = 2130838565;
		public final static int weather_rain_later_sunny_noon = 2130838569;
		public final static int weather_rain_later_sunny_night = 2130838568;
		public final static int weather_rain_later_snow = 2130838567;
		public final static int weather_rain_later_cloudy = 2130838566;
		public final static int weather_rain_later_thunder = 2130838570;
		public final static int weather_rain_sometimes_sunny_noon = 2130838574;
		public final static int weather_rain_sometimes_sunny_night = 2130838573;
		public final static int weather_rain_sometimes_cloudy = 2130838571;
		public final static int weather_rain_sometimes_thunder = 2130838575;
		public final static int weather_rain_sometimes_snow = 2130838572;

		public final static int weather_cloudy = 2130838552;
		public final static int weather_snow = 2130838579;
		public final static int weather_snow_heavy = 2130838580;
		public final static int weather_snow_later_sunny_noon = 2130838584;
		public final static int weather_snow_later_sunny_night = 2130838583;
		public final static int weather_snow_later_cloudy = 2130838581;
		public final static int weather_snow_later_rain = 2130838582;
		public final static int weather_snow_later_thunder = 2130838585;
		public final static int weather_snow_sometimes_sunny_noon = 2130838589;
		public final static int weather_snow_sometimes_sunny_night = 2130838588;
		public final static int weather_snow_sometimes_cloudy = 2130838586;
		public final static int weather_snow_sometimes_rain = 2130838587;
		public final static int weather_snow_sometimes_thunder = 2130838590;
		public final static int weather_cloudy_sometimes_sunny_noon = 2130838561;
		public final static int weather_cloudy_sometimes_sunny_night = 2130838560;
		public final static int weather_cloudy_sometimes_rain = 2130838558;
		public final static int weather_cloudy_sometimes_snow = 2130838559;
		public final static int weather_cloudy_sometimes_thunder = 2130838562;
		public final static int weather_cloudy_later_rain = 2130838553;

		public final static int weather_cloudy_later_snow = 2130838554;
		public final static int weather_cloudy_later_sunny_noon = 2130838556;
		public final static int weather_cloudy_later_sunny_night = 2130838555;
		public final static int weather_cloudy_later_thunder = 2130838557;

		public final static int weather_thunder = 2130838612;
		public final static int weather_thunder_later_cloudy = 2130838613;
		public final static int weather_thunder_later_rain = 2130838614;
		public final static int weather_thunder_later_snow = 2130838615;
		public final static int weather_thunder_later_sunny_night = 2130838616;
		public final static int weather_thunder_later_sunny_noon = 2130838617;
		public final static int weather_thunder_sometimes_cloudy = 2130838618;
		public final static int weather_thunder_sometimes_rain = 2130838619;
		public final static int weather_thunder_sometimes_snow = 2130838620;
		public final static int weather_thunder_sometimes_sunny_night = 2130838621;
		public final static int weather_thunder_sometimes_sunny_noon = 2130838622;

		public final static int weather_icon_rain = 2130838563;

		public final static int weather_temp_max_0= 2130838610;


		public final static int weather_temp_max_degrees = 2130838611;

		public final static int buzzhome = 2130837611;
		public final static int chatee = 2130837617;
		public final static int cloud_moon = 2130837619;
		public final static int coletto = 2130837620;
		public final static int cunpic = 2130837671;
		public final static int decopic = 2130837700;
		public final static int dialogue_background = 2130837704;
		public final static int dialogue_button_close_default = 2130837710;
		public final static int dialogue_button_close_touch = 2130837711;
		public final static int dialogue_line = 2130837712;
		public final static int dialogue_line_single = 2130837713;
		public final static int homee = 2130837776;
		public final static int ic_action_search = 2130837777;
		public final static int ic_launcher = 2130837778;
		public final static int icoron = 2130837787;
		public final static int kakeibo = 2130837799;
		public final static int kasegunyan = 2130837800;
		public final static int keitei = 2130837801;
		public final static int keypalet = 2130837802;
		public final static int kokoro = 2130837803;
		public final static int memora = 2130837935;
		public final static int mirror = 2130837936;
		public final static int nyancoin = 2130838321;
		public final static int petacal = 2130838322;
		public final static int petapic = 2130838323;
		public final static int piqup = 2130838347;
		public final static int pochireco = 2130838350;
		public final static int push_button_open = 2130838359;
		public final static int push_button_open_default = 2130838360;
		public final static int push_button_open_touch = 2130838361;
		public final static int selene = 2130838439;
		public final static int slider = 2130838523;
		public final static int widgely = 2130838624;
		public final static int ycalendar = 2130838738;
	}

	/**
	 * ローカルリソースのID群
	 *
	 */
	public final static class raw {

		public final static int prefcode = 2131165235;

		// 都道府県コード・市区町村リストデータ
		public final static int code01 = 2131165188;
		public final static int code02 = 2131165189;
		public final static int code03 = 2131165190;
		public final static int code04 = 2131165191;
		public final static int code05 = 2131165192;
		public final static int code06 = 2131165193;
		public final static int code07 = 2131165194;
		public final static int code08 = 2131165195;
		public final static int code09 = 2131165196;
		public final static int code10 = 2131165197;

		public final static int code11 = 2131165198;
		public final static int code12 = 2131165199;
		public final static int code13 = 2131165200;
		public final static int code14 = 2131165201;
		public final static int code15 = 2131165202;
		public final static int code16 = 2131165203;
		public final static int code17 = 2131165204;
		public final static int code18 = 2131165205;
		public final static int code19 = 2131165206;
		public final static int code20 = 2131165207;

		public final static int code21 = 2131165208;
		public final static int code22 = 2131165209;
		public final static int code23 = 2131165210;
		public final static int code24 = 2131165211;
		public final static int code25 = 2131165212;
		public final static int code26 = 2131165213;
		public final static int code27 = 2131165214;
		public final static int code28 = 2131165215;
		public final static int code29 = 2131165216;
		public final static int code30 = 2131165217;

		public final static int code31 = 2131165218;
		public final static int code32 = 2131165219;
		public final static int code33 = 2131165220;
		public final static int code34 = 2131165221;
		public final static int code35 = 2131165222;
		public final static int code36 = 2131165223;
		public final static int code37 = 2131165224;
		public final static int code38 = 2131165225;
		public final static int code39 = 2131165226;
		public final static int code40 = 2131165227;

		public final static int code41 = 2131165228;
		public final static int code42 = 2131165229;
		public final static int code43 = 2131165230;
		public final static int code44 = 2131165231;
		public final static int code45 = 2131165232;
		public final static int code46 = 2131165233;
		public final static int code47 = 2131165234;
	}
}
