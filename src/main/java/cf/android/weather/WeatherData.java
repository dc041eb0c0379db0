package cf.android.weather;

import android.graphics.drawable.Drawable;

/**
 * Holds one day's forecast. All fields are strings as read from the XML, and any of them may be
 * "".
 */
public class WeatherData {

	private String year;        // 年
	private String month;        // 月
	private String day;        // 日
	
	private String maxTemp;             //最高気温
	private String minTemp;             //最低気温
	private String rainPercentage;      //降雨確立
	private String url;                 //URL	
	
	 private String weatherCode;         //天気コード
	
	private static final int sunnyNoonImage = R.drawable.weather_sunny_noon;
	private static final int sunnyCloudyNoonImage = R.drawable.weather_sunny_sometimes_cloudy_noon;
	private static final int sunnyRainNoonImage = R.drawable.weather_sunny_sometimes_rain_noon;
	private static final int sunnySnowNoonImage = R.drawable.weather_sunny_sometimes_snow_noon;
	private static final int sunnyThunderNoonImage = R.drawable.weather_sunny_sometimes_thunder_noon;
	private static final int sunnyLaterCloudyNoonImage = R.drawable.weather_sunny_later_cloudy_noon;
	private static final int sunnyLaterRainNoonImage = R.drawable.weather_sunny_later_rain_noon;
	private static final int sunnyLaterSnowNoonImage = R.drawable.weather_sunny_later_snow_noon;
	private static final int sunnyLaterThunderNoonImage = R.drawable.weather_sunny_later_thunder_noon;
	private static final int cloudyImage = R.drawable.weather_cloudy;
	private static final int cloudySunnyNoonImage = R.drawable.weather_cloudy_sometimes_sunny_noon;
	private static final int cloudySunnyNightImage = R.drawable.weather_cloudy_sometimes_sunny_night;
	private static final int cloudyRainImage = R.drawable.weather_cloudy_sometimes_rain;
	private static final int cloudySnowImage = R.drawable.weather_cloudy_sometimes_snow;
	private static final int cloudyThunderImage = R.drawable.weather_cloudy_sometimes_thunder;
	private static final int cloudyLaterSunnyNoonImage = R.drawable.weather_cloudy_later_sunny_noon;
	private static final int cloudyLaterSunnyNightImage = R.drawable.weather_cloudy_later_sunny_night;
	private static final int cloudyLaterRainImage = R.drawable.weather_cloudy_later_rain;
	private static final int cloudyLaterSnowImage = R.drawable.weather_cloudy_later_snow;
	private static final int cloudyLaterThunderImage = R.drawable.weather_cloudy_later_thunder;
	private static final int rainImage = R.drawable.weather_rain;
	private static final int rainSunnyNoonImage = R.drawable.weather_rain_sometimes_sunny_noon;
	private static final int rainSunnyNightImage = R.drawable.weather_rain_sometimes_sunny_night;
	private static final int rainCloudyImage = R.drawable.weather_rain_sometimes_cloudy;
	private static final int rainSnowImage = R.drawable.weather_rain_sometimes_snow;
	private static final int rainLaterSunnyNoonImage = R.drawable.weather_rain_later_sunny_noon;
	private static final int rainLaterSunnyNightImage = R.drawable.weather_rain_later_sunny_night;
	private static final int rainLaterCloudyImage = R.drawable.weather_rain_later_cloudy;
	private static final int rainLaterSnowImage = R.drawable.weather_rain_later_snow;
	private static final int heavyRainImage = R.drawable.weather_rain_heavy;
	private static final int snowImage = R.drawable.weather_snow;
	private static final int snowSunnyNoonImage = R.drawable.weather_snow_sometimes_sunny_noon;
	private static final int snowSunnyNightImage = R.drawable.weather_snow_sometimes_sunny_night;
	private static final int snowCloudyImage = R.drawable.weather_snow_sometimes_cloudy;
	private static final int snowRainImage = R.drawable.weather_snow_sometimes_rain;
	private static final int snowLaterSunnyNoonImage = R.drawable.weather_snow_later_sunny_noon;
	private static final int snowLaterSunnyNightImage = R.drawable.weather_snow_later_sunny_night;
	private static final int snowLaterCloudyImage = R.drawable.weather_snow_later_cloudy;
	private static final int snowLaterRainImage = R.drawable.weather_snow_later_rain;
	private static final int heavySnowImage = R.drawable.weather_snow_heavy;
	private static final int thunderImage = R.drawable.weather_thunder;
	private static final int stillSettingImage = R.drawable.cf_weather_still_setting;
	private static final int unknownImage = R.drawable.cf_weather_still_get;
	
	private Drawable drawable = null;
	
	
	/**
	 * minTemp comes before maxTemp here, the reverse of the field order.
	 */
	public WeatherData(String year, String month, String day, String minTemp, String maxTemp, String rainPercentage, String url, String weatherCode){
		this.year = year;
		this.month = month;
		this.day = day;
		this.minTemp = minTemp;
		this.maxTemp = maxTemp;
		this.rainPercentage = rainPercentage;
		this.url = url;
		this.weatherCode = weatherCode; 
	}

	
	/**
	 * 日中最高気温を取得する
	 * @return 日中最高気温
	 */
	 public String getTemperatureMax() {
		 return maxTemp;
	 }
	 
	 /**
	  * 日中最低気温を取得する
	  * @return 日中最低気温
	  */
	 public String getTemperatureMin() {
		 return minTemp;
	 }
	 
	 /**
	  * 日中降雨確率
	  * @return 日中降雨確率
	  */
	 public String getRainPercentage() {
		 return rainPercentage;
	 }
	
	 /**
	  * URLを取得する
	  * @return URL
	  */
	 public String getUrl() {
		 return url;
	 }
	 
	 
	 /**
	  * 画像IDを取得する
	  * @return 画像ID
	  */
	 public int getImageId() {
		 int code = 0;
		 int id = 0;
		 if (weatherCode != null && weatherCode.length() >= 1) code = Integer.valueOf(weatherCode).intValue();
		 // Codes are grouped by their hundreds digit: 1xx start sunny, 2xx cloudy, 3xx rain, 4xx
		 // snow. The rest of the code picks the variant.
		 switch (code) {
		 case 100: // 晴れ
		 case 124: //晴れ 昼過ぎ～夜遅く	 
		 case 129:
		 case 130:
		 case 131:
			 id = sunnyNoonImage;
			 break;
		 case 101: // 晴れ時々曇り
		 case 132: //晴れ 昼前後
			 id = sunnyCloudyNoonImage;
			 break;
		 case 102: // 晴れ時々雨
		 case 103: // 晴れ時々雨
		 case 106: // 晴れ時々雨か雪
		 case 107: // 晴れ時々雨か雪
		 case 120: // 一時降水
		 case 121: // 一時降水
		 case 122: // 雨か雪
			 id = sunnyRainNoonImage;
			 break;
		 case 104: // 晴れ時々雪
		 case 105: // 晴れ時々雪
		 case 160: //晴れ一時雪
		 case 170: //晴れ時々雪
			 id = sunnySnowNoonImage;
			 break;
		 case 108: // 晴れ時々雷
		 case 123: // 一時雷
		 case 140:
			 id = sunnyThunderNoonImage;
			 break;
		 case 110: //晴れ 昼　から　曇り 夜 
		 case 111: //晴れ 昼 から 曇り　夜遅く	
			 id = sunnyLaterCloudyNoonImage;
			 break;
		 case 112: //晴れ 昼前 から 雷雨 
		 case 113:
		 case 114: //晴れ 一時雷雨
		 case 118: //晴れ 昼 から雨　 夜
		 case 126:
		 case 127:
		 case 128:
			 id = sunnyLaterRainNoonImage;
			 break;
		 case 115: //晴れ 昼前 から 雪 
		 case 116: //晴れ 昼過ぎ から 曇り 雪
		 case 117: //晴れ 一時雪 
		 case 181:
			 id = sunnyLaterSnowNoonImage;
			 break;
		 // Codes 119 and 125 return 0 rather than unknownImage, so callers must handle an id of 0
		 // separately.
		 case 119:
		 case 125:
			 // 対応する画像なし (0を返す)
			 break;
		 case 200: // 曇り
		 case 209: // 曇り
		 case 227:
		 case 231:
			 id = cloudyImage;
			 break;
		 case 201: // 曇り時々晴れ
		 case 223:
			 id = cloudySunnyNoonImage;
			 break;
		 case 211: //雲り 夜 から 晴れ
		 case 210: //雲り 朝 から 晴れ
			 id = cloudyLaterSunnyNoonImage;
			 break;
		 case 202: // 曇り時々雨
		 case 203: // 曇り時々雨
		 case 206: // 曇り時々雨か雪
		 case 207: // 曇り時々雨か雪
		 case 220: // 一時降水
		 case 221: // 一時降水
		 case 222: // 雨か雪
			 id = cloudyRainImage;
			 break;
		 case 204: // 曇り時々雪
		 case 205: // 曇り時々雪
		 case 250: // 曇り一時雪
		 case 260: // 曇り時々雪
		 case 270:
			 id = cloudySnowImage;
			 break;
		 case 208: // 曇り時々雷
		 case 240: // 一時雷
			 id = cloudyThunderImage;
			 break;
		 case 212: //雲り 朝 から 雨 
		 case 213: //雲り 昼前 から 雨 
		 case 214: //雲り 昼過ぎ 雨 
		 case 218: //雲り 朝 から 雨
		 case 224:
		 case 225:
		 case 226:
			 id = cloudyLaterRainImage;
			 break;
		 case 215: //雲り 朝 から 雪 
		 case 216: //雲り 昼まえ から 雪 
		 case 217: //雲り 昼過ぎ から 雪
		 case 228:
		 case 229:
		 case 230:
		 case 281:
			 id = cloudyLaterSnowImage;
			 break;
		 case 219: //雲り 一時雷雨
			 id = cloudyLaterThunderImage;
			 break;
		 case 300: //雨
		 case 304:
		 case 306:
		 case 328:
		 case 329:
			 id = rainImage;
			 break;
		 case 301:
			 id = rainSunnyNoonImage;
			 break;
		 case 302:
			 id = rainCloudyImage;
			 break;
		 case 303:
		 case 309:
		 case 322: //雨 雪が降ってる。
			 id = rainSnowImage;
			 break;
		 case 314: //雨 昼前 から 雪
		 case 315: //雨 昼過ぎ から 雪
		 case 326: //雨 夕方遅く から 雪
		 case 327: //雨 夜 から 雪
			 id = rainLaterSnowImage;
			 break;
		 case 311: //雨 昼前 から 晴れ
		 case 316: //雨 夕方遅く から 晴れ
		 case 320:
		 case 323: //雨 昼過ぎ 晴れ
		 case 324: //雨 夜 から 晴れ
		 case 325: //雨 夜 から 晴れ
			 id = rainLaterSunnyNoonImage;
			 break;
		 case 313: //雨 昼前 から 曇り
		 case 317: //雨 朝 から 曇り
		 case 321:
			 id = rainLaterCloudyImage;
			 break;
		 case 308: //雨(大量)
			 id = heavyRainImage;
			 break;
		 case 340: // 雪
		 case 400: // 雪
		 case 405:
		 case 424:
		 case 425:
		 case 426:
		 case 427:
		 case 450: // 雪
			 id = snowImage;
			 break;
		 case 401:
			 id = snowSunnyNoonImage;
			 break;
		 case 402: // 雪曇ってる
			 id = snowCloudyImage;
			 break;
		 case 403:
		 case 409:
			 id = snowRainImage;
			 break;
		 case 406: // ふぶき
		 case 407: // 重大な雪
			 id = heavySnowImage;
			 break;
		 case 350: // 雷雨
			 id = thunderImage;
			 break;
		 case 413: //雪 昼から曇り 
		 case 371:
		 case 421: // 雪 朝 から 曇り
			 id = snowLaterCloudyImage;
			 break;
		 case 414:
		 case 422: //雪 昼遅く から 雨
		 case 423: //雪 昼過ぎ から 雨
			 id = snowLaterRainImage;
			 break;
		 case 361: //雪 朝 から 晴れ 
		 case 420: //雪 夕方 から 晴れ 
		 case 411:
			 id = snowLaterSunnyNoonImage;
			 break;
		 // Any code not listed, including 0, maps to unknownImage, the same id
		 // getWeatherUnknownId() returns.
		 default:
			 id = unknownImage;
			 break;
		 }
		 return id;
	 }
	 
	 /**不明な画像
	  * 
	  * @return 不明な画像
	  */
	 public static int getWeatherUnknownId() {
		 return unknownImage;
	 }
	
}
