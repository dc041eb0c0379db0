/*
 * Shows a dialog-style screen where the user picks a weather region (a pref, then a city within
 * it) and saves it. Tapping the region button opens a single-choice list of prefs, which then
 * opens the city list for that pref; the chosen pair is kept in selectedPref and selectedCity and
 * shown on the button label. The save button turns the pair into an area code via the Weather maps
 * and requests weather data. Only a successful request writes the region to settings and finishes
 * with result 1. The left button finishes with result 2 without saving.
 */
package com.privinex.coletto;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cf.android.weather.WeatherData;
import cf.android.weather.WeatherException;
import cf.weather.lib.Weather;

import com.cf.common.android.ViewUtil;
import com.privinex.coletto.settings.ThemeSettableActivity;
import com.privinex.coletto.utils.DialogUtil;
import com.privinex.coletto.utils.LayoutUtil;
import com.privinex.coletto.utils.ListenerUtil;
import com.privinex.coletto.utils.ToastUtil;
import com.privinex.coletto.utils.WeatherUtil;

import java.util.ArrayList;
import java.util.Map;

public class WeatherInitDialogActivity extends ThemeSettableActivity {
	/**
	 * Supplies the pref list, pref map and per-pref city lists and maps; it is created near the
	 * end of onCreate, and the click handlers read it only when tapped.
	 */
	private Weather weather;

    /**
     * Current pref choice, seeded from the saved "weather_pref" setting; after onCreate it is
     * either a saved value or prefPlaceholder, never empty.
     */
    private String selectedPref = "";

    /**
     * Current city choice; it is reset to cityPlaceholder whenever a different pref is picked.
     */
    private String selectedCity = "";
    
    private String prefPlaceholder = "都道府県選択";

    private String cityPlaceholder = "市町村選択";
    
    /**
     * Wraps the single region button; its label shows "pref city" and is refreshed after each
     * pick.
     */
    private SpinnerItem prefSpinnerItem;
    
	@Override
	protected int contentViewId() {
		return R.layout.weather_init_dialog_activity;
	}

    @Override
    protected void applyTheme() {
    }

	@Override
	protected void onStart() {
		// The flag is cleared before the superclass hook runs, so the superclass sees it already
		// off during start and stop.
		super.analyticsEnabled = false;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.analyticsEnabled = false;
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When activateSource is 4, a tutorial-specific event is logged in addition to the generic
		// one; every tap handler below follows the same pattern.
		if (activateSource == 4) {
			logFirUtil.accessFir("init_tutorial_weather_dialog_show");
			logFirUtil.accessFir("weather_dialog_show");
		} else {
			logFirUtil.accessFir("weather_dialog_show");
		}
		((TextView)findViewById(R.id.inform_dialog_title)).setText("天気の地域設定");
		((TextView)findViewById(R.id.inform_dialog_content)).setText("天気の地域設定をしてね♪");
		((TextView)findViewById(R.id.inform_dialog_button_l_text)).setText(R.string.review_recommend_later);
		((TextView)findViewById(R.id.inform_dialog_button_r_text)).setText("地域を保存");
		((TextView)findViewById(R.id.inform_dialog_button_r_text)).setTextColor(Color.WHITE);
		LayoutUtil.setImageResource((ImageView)findViewById(R.id.inform_dialog_button_r_image), R.drawable.push_button_open);
		
    	findViewById(R.id.inform_dialog_button_l).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		// Result 2 marks dismissal without saving; onWeatherGPSSuccess uses 1.
	    		setResult(2);
	    		if (activateSource == 4) {
	    			logFirUtil.accessFir("init_tutorial_weather_dialog_tap_no");
	    			logFirUtil.accessFir("weather_dialog_tap_no");
	    		} else {
	    			logFirUtil.accessFir("weather_dialog_tap_no");
	    		}
	    		
				finish();
			}
		});

    	findViewById(R.id.inform_dialog_button_r).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is taken from the current pref and city before the request, so a
				// placeholder city yields whatever getSelectedAreaCode returns for an unknown key.
				String areaCode = getSelectedAreaCode();

	    		if (activateSource == 4) {
	    			logFirUtil.accessFir("init_tutorial_weather_dialog_tap_yes");
	    			logFirUtil.accessFir("weather_dialog_tap_yes");
	    		} else {
	    			logFirUtil.accessFir("weather_dialog_tap_yes");
	    		}
	    		
				WeatherUtil.getWeatherData(
						WeatherInitDialogActivity.this, 
						areaCode, 
						new Weather.IWeatherDataReceiver() {
							@Override
							public void onGetWeatherDataList(final WeatherData[] wd) {
								// Each callback posts to the UI thread because both handlers show
								// toasts, and the success path also writes settings and finishes
								// the activity.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A list result counts as success just like a single
										// result; the returned data itself is not inspected.
										onWeatherGPSSuccess();
									}
								});
							}
							
							@Override
							public void onGetWeatherData(final WeatherData wd) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onWeatherGPSSuccess();
									}
								});
							}
							
							@Override
							public void onError(final WeatherException e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onWeatherGPSError(e.toString());
									}
								});
							}
						});
			}
		});


		weather = new Weather(this);
		
        // A saved but empty value is also replaced by the placeholder by the checks that follow,
        // so the label and dialogs never start blank.
        selectedPref = settings.load("weather_pref", prefPlaceholder);
        selectedCity = settings.load("weather_city", cityPlaceholder);
        if (selectedPref==null || selectedPref.length()<=0) {
        	selectedPref = prefPlaceholder;
        }
        if (selectedCity==null || selectedCity.length()<=0) {
        	selectedCity = cityPlaceholder;
        }
        
        prefSpinnerItem = new SpinnerItem(
        		R.id.settings_weather_pref_button,
        		getLocationString(),
        		getPrefSpinnerResultListener());
        prefSpinnerItem.updateTextColor();
	}
    
	private ListenerUtil.OnResultListener getPrefSpinnerResultListener() {
		return new ListenerUtil.OnResultListener() {
			@Override
			public void onResult() {
                // The list dialog preselects the entry equal to selectedPref; a placeholder
                // matches no entry.
                DialogUtil.buildSingleChoiceListDialog(
                		WeatherInitDialogActivity.this,
                		R.drawable.ic_launcher,
                		prefPlaceholder,
                		weather.getPrefList(),
                		selectedPref,
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pref = weather.getPrefList().get(which);
								// Changing the pref invalidates the old city, so it falls back to
								// the placeholder; re-picking the same pref keeps the city.
								if (pref != null && !pref.equals(selectedPref)) {
									selectedCity = cityPlaceholder;
								}
								selectedPref = pref;
					            prefSpinnerItem.setLabel(selectedPref);
								// The city list opens at once, so one tap on the region button
								// walks through both choices.
								startCitySelectDialog();
								try {
									dialog.dismiss();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						})
                        .show();
				
	    		// This logging runs right after show() returns, not when the user picks an entry.
	    		if (activateSource == 4) {
	    			logFirUtil.accessFir("init_tutorial_weather_dialog_tap_pref");
	    			logFirUtil.accessFir("weather_dialog_tap_pref");
	    		} else {
					logFirUtil.accessFir("weather_dialog_tap_pref");
				}
			}
		};
	}
	
	private void startCitySelectDialog() {
        // The city list is found through the pref map using the list entry at
        // getPrefSelectedIndex(), which falls back to index 0 when the pref is not in the list.
        final ArrayList<String> cityList = weather.getCityList(weather.getPrefMap().get(weather.getPrefList().get(getPrefSelectedIndex())));
        if(cityList != null){
			DialogUtil.buildSingleChoiceListDialog(
					WeatherInitDialogActivity.this,
					R.drawable.ic_launcher,
					cityPlaceholder,
					cityList,
					selectedCity,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedCity = cityList.get(which);
							prefSpinnerItem.setLabel(getLocationString());
							try {
								dialog.dismiss();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
        }
	}
	
    /**
     * Linear search of the pref list; for example, if selectedPref equals the third entry the
     * result is 2, and a placeholder or unknown pref gives 0.
     */
    public int getPrefSelectedIndex(){
        int result = 0;
        if (this.selectedPref != null) {
            ArrayList<String> prefList = weather.getPrefList();
            if (prefList != null && prefList.size() > 0) {
                for (int i = 0; i < prefList.size(); i++) {
                    if (this.selectedPref.equals(prefList.get(i))) {
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Maps the pref to its key through the pref map, fetches that pref's city map and looks up
     * selectedCity; any exception along the way is printed and "" is returned.
     */
    public String getSelectedAreaCode(){
        String result = "";
        try{
            Map<String, String> prefMap = weather.getPrefMap();
            Map<String, String> cityMap = weather.getCityMap(
                    prefMap.get(weather.getPrefList().get(getPrefSelectedIndex())));
            result = cityMap.get(selectedCity);
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }
    
	private void onWeatherGPSError(String msg){
		ToastUtil.show(this, "天気の設定に失敗しました");
	}
    
    private void onWeatherGPSSuccess(){
		// The area code is recomputed here from the same pref and city that produced the
		// successful request.
		settings.save("weather_is_use", true);
    	settings.save("weather_pref", selectedPref);
    	settings.save("weather_city", selectedCity);
    	settings.save("weather_code", getSelectedAreaCode());
    	ToastUtil.show(this, R.string.weather_save_message);
		
		// Result 1 tells the caller a region was saved.
		setResult(1);
		finish();
    }
    
    private String getLocationString(){
    	// Joins pref and city with a space, e.g. a pref "A" and city "B" give "A B"; the fallback
    	// string is used only when either part is null or empty.
    	if(selectedPref != null && selectedPref.length() > 0 &&
    			selectedCity != null && selectedCity.length() > 0){
    		return (selectedPref + " " + selectedCity);
    	}else{
    		return getString(R.string.not_select);
    	}
    }
    

    
    /**
     * Binds one settings-style button, found by buttonViewId, to a click listener, a label and a
     * fixed step icon.
     */
    public class SpinnerItem {
        final int buttonViewId;

        public SpinnerItem(
        		int buttonViewId,
        		String label,
        		ListenerUtil.OnResultListener listener) {

            this.buttonViewId = buttonViewId;
            // The listener is attached before the label and icon are set, all through child views
            // of the same button view.
            setOnClickListener(listener);
            setLabel(label);
            ViewUtil.setOriginalImageBitmapWithArgb8888(
                    WeatherInitDialogActivity.this.getResources(),
                    (ImageView)findViewById(buttonViewId).findViewById(R.id.settings_button_img),
                    R.drawable.schedule_setting_step);
        }

        public void setOnClickListener(final ListenerUtil.OnResultListener listener) {
            findViewById(buttonViewId).findViewById(R.id.settings_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null listener makes the button a no-op instead of failing.
                            if (listener != null) {
                                listener.onResult();
                            }
                        }
                    });
        }

        public void setLabel(String label) {
            TextView labelText= (TextView)findViewById(buttonViewId).findViewById(R.id.settings_button_label);
            labelText.setText(label);
            // Only a label exactly equal to one of the two placeholders is grayed; a combined
            // "pref city" label shows in black.
            if (cityPlaceholder.equals(label) || prefPlaceholder.equals(label)) {
                labelText.setTextColor(Color.GRAY);
            } else {
                labelText.setTextColor(Color.BLACK);
            }
            // Forces a redraw so the new color shows at once.
            labelText.invalidate();
        }

        public void updateTextColor(){
            final TextView labelText = (TextView)findViewById(buttonViewId).findViewById(R.id.settings_button_label);
            // Applies the same gray-for-placeholder rule as setLabel, but reads the text already
            // on the label.
            if (WeatherInitDialogActivity.this.cityPlaceholder.equals(labelText.getText()) ||
                    WeatherInitDialogActivity.this.prefPlaceholder.equals(labelText.getText())) {
                labelText.setTextColor(Color.GRAY);
            } else {
                labelText.setTextColor(Color.BLACK);
            }
        }
    }

}
