/*
 * Builds an explore screen with a weather summary, a search box and a set of menu tiles drawn
 * either as a grid or as a list. The inflated view first shows fixed placeholder temperatures and
 * colors from SingleAppConfig. getData then loads the menu items, and only after that succeeds
 * does it request the weather, so tiles are drawn before the weather block is filled. The
 * callbacks store results in menuItems and weather, and updateUi redraws both parts from those
 * fields. Search opens a results screen with the typed term, the weather block opens a weather
 * page, and each tile or row navigates to its MenuItem through MainActivity.
 */
package com.seltetor.fragments.explore;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Weather;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.WeatherAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;
import com.seltetor.widgets.RectButton;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.ArrayList;
import java.util.List;

public class ExploreAreaFragment extends ExploreBaseFragment implements View.OnClickListener,View.OnFocusChangeListener{
	/** The Constant Tag. */
	public static final String Tag="Explore Area";
	/**
	 * Null until the menu callback stores it; updateAppComponents draws nothing while it is null
	 * or empty.
	 */
	private   List<MenuItem> menuItems;	
	/**
	 * Assigned in onCreateView; its tile presentation picks the layout: 0 is a three-column grid,
	 * 1 is a table, and any other value draws no tiles.
	 */
	private ScreenConfig screenConfig;
	private RelativeLayout mainLayout;
	private LinearLayout buttons;
	private TextView feelsLikeLabel,highLabel,lowLabel;
	private View separator1,separator2,separator3;
	private TextView temperature;
	private TextView temperatureFeel;
	private TextView temperatureHigh;
	private TextView temperatureLow;
	private TextView weatherAddr;
	private TextView weatherDes;
	private TextView weatherIcon; 
    private View weatherContainer;
    private EditText searchBox;
    /**
     * Null until the weather callback stores it; while null, updateWeather leaves the placeholder
     * texts in place.
     */
    private Weather weather;
    private GDButton search;
	
	
	@Override
	public  void onCreate(Bundle _savedInstanceState){
		super.onCreate(_savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater _inflater,ViewGroup _container,Bundle _savedInstanceState){
		View _v= _inflater.inflate(R.layout.f_explore_area, null);
		
	    findViews(_v);
	    // updateAppComponents reads screenConfig without a null check, so tiles can only be drawn
	    // after this assignment has run.
	    screenConfig = Utils.applyScreenSettings((MainActivity)getLifecycleActivity(), mainLayout, "ExploreAreaFragment");
		return _v;
	}	
	
	private void findViews(View _v){
		 // mainLayout comes from the activity, not from the inflated view; it is the layout handed
		 // to applyScreenSettings.
		 this.mainLayout=((MainActivity) getLifecycleActivity()).getMainLayout();
	     this.temperature=_v.findViewById(R.id.temperature);
	     // The four temperatures start as fixed placeholders (72, 73, 84 and 62 plus the unit)
	     // until updateWeather overwrites them.
	     this.temperature.setText("72"+getString(R.string.temperature_unit));    
	     ((GradientDrawable)this.temperature.getBackground()).setColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_round_background"));
	     this.temperatureFeel=_v.findViewById(R.id.temperature_feel);
	     this.temperatureFeel.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     this.temperatureFeel.setText("73"+getString(R.string.temperature_unit)); 	     
	     this.temperatureHigh=_v.findViewById(R.id.temperature_high);
	     this.temperatureHigh.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     this.temperatureHigh.setText("84"+getString(R.string.temperature_unit)); 	     
	     this.temperatureLow=_v.findViewById(R.id.temperature_low);
	     this.temperatureLow.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     this.temperatureLow.setText("62"+getString(R.string.temperature_unit));
	     this.weatherAddr=_v.findViewById(R.id.weather_address);
	     this.weatherAddr.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     this.weatherDes=_v.findViewById(R.id.weather_des);
	     this.weatherIcon=_v.findViewById(R.id.weather_icon);
	     this.weatherIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_icon_color"));	
	     this.buttons=_v.findViewById(R.id.buttons);
	     searchBox = _v.findViewById(R.id.search_box);
	     ((GradientDrawable)searchBox.getBackground()).setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
	     search = _v.findViewById(R.id.search_button);
	     search.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
	     search.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
	     // The fragment is the click listener for both the search button and the weather block;
	     // onClick tells them apart by view id.
	     search.setOnClickListener(this);
	     weatherContainer = _v.findViewById(R.id.weather_container);
	     weatherContainer.setOnClickListener(this);
	     // The fragment also handles focus changes, so the keyboard can be hidden when the box
	     // loses focus.
	     searchBox.setOnFocusChangeListener(this);
	     weatherDes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
	     separator1 = _v.findViewById(R.id.view1);
	     separator1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_seperator"));
	     separator2 = _v.findViewById(R.id.view2);
	     separator2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_seperator"));
	     separator3 = _v.findViewById(R.id.view3);
	     separator3.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("explore_temperature_seperator"));
	     feelsLikeLabel = _v.findViewById(R.id.text_view1);
	     feelsLikeLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     highLabel = _v.findViewById(R.id.text_view2);
	     highLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     lowLabel = _v.findViewById(R.id.text_view3);
	     lowLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("weather_description_color"));
	     
	}

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through with no effect.
        switch (v.getId()) {
            case R.id.search_button:
                // An empty term shows an info prompt and stops without navigating.
                if (StringUtils.isEmpty(searchBox.getText().toString())){
                    Prompt
                            .showDialog(getLifecycleActivity(), getString(R.string.prompt_info),
                            getString(R.string.prompt_require_search_term));
                    break;
                }
                Bundle data = new Bundle();
                // The results screen gets the raw text under the key "searchTerm".
                data.putString("searchTerm", searchBox.getText().toString());
                ((MainActivity) getLifecycleActivity()).startFragment(new ExploreSearchResultFragment(), "Explore Area-Search Results", null, data, null);
                break;
            case R.id.weather_container:
                ((MainActivity)getLifecycleActivity()).startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_WEATHER), "Custom-From Link", null, null, null);
                break;
        }
    }

	@Override
	protected void getData(){
        // Result handling is only written for success; if the menu request fails, getWeather is
        // never called from here.
        final AppComponentsAPI componentsAPI = new AppComponentsAPI(getLifecycleActivity());
        componentsAPI.exploreMenuItemsWithCache(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult data){
                // The result can arrive after the fragment has been detached; returning early
                // avoids touching views and resources that are gone.
                if (!that.isAdded()){
                    return;
                }
                menuItems  = data.getList();
                updateAppComponents();
				// Chaining the weather request here means it only starts once the menu items have
				// arrived.
				getWeather();
			}
		});
	}
	
	private void getWeather(){
		WeatherAPI api =new WeatherAPI(getLifecycleActivity());
		api.weatherWithCache(new DefaultHttpCallback(){
			@Override
			public void onSuccess(ModelResult data){				
				// dataGetted becomes true only when both the menu items and the weather are
				// present.
				weather=(Weather) data.getObj();		
				dataGetted=menuItems!=null&& weather!=null;
                updateWeather();
			}			
		});
	}
	
	@Override
	protected void updateUi(){
        updateAppComponents();
		updateWeather();
	}

    private void updateAppComponents(){
        if(menuItems!=null&&menuItems.size()>0) {
            // Existing tiles are cleared first, so repeated redraws do not add duplicate tiles.
            if(buttons.getChildCount()>0){
                buttons.removeAllViews();
            }
            // Grid mode puts three tiles in each row. For 7 items, row i/3 holds items 0–2, 3–5
            // and 6, so the last row has one tile and gets two spacers.
            if(screenConfig.getTilePresentation() == 0) {
                List<LinearLayout> rows = new ArrayList<LinearLayout>();
                for (int i = 0; i < menuItems.size(); i++) {
                    // Tiles with an image background have their half-size stacking turned off
                    // before they are built.
                    if (menuItems.get(i).getUseImageBackground()) {
                        menuItems.get(i).setStackHalfSize(false);
                    }
                    if (i % 3 == 0) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 10, 0, 0);
                        LinearLayout ll = new LinearLayout(getLifecycleActivity());
                        ll.setLayoutParams(params);
                        rows.add(ll);
                    }
                    rows.get(i / 3).addView(getRectButton(menuItems.get(i), i));
                }
                // At least one row exists here, because a non-empty list creates a row when i is
                // 0.
                int itemCountInLastRow = rows.get(rows.size() - 1).getChildCount();
                if (itemCountInLastRow < 3) {
                    for (int i = 0; i < 3 - itemCountInLastRow; i++) {
                        View view = new View(getLifecycleActivity());
                        // Spacers have the same weight and height as a tile, so a short last row
                        // keeps each tile at one third of the width.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height), 1);
                        view.setLayoutParams(params);
                        rows.get(rows.size() - 1).addView(view);
                    }
                }
                for (LinearLayout layout : rows) {
                    buttons.addView(layout);
                }
            }else if(screenConfig.getTilePresentation() == 1) {
                createExploreAreaTableLayout();
            }
        }
    }


	/**
	 * Each tile has width 0 and weight 1, so three tiles share a row equally. Margins depend on
	 * the column: for index 4 the column is 1 and gets 5 px on both sides, which gives a 10 px gap
	 * between neighbouring tiles and no margin at the outer edges.
	 */
	private View getRectButton(MenuItem menuItem,int btnIndex){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height), 1);

		switch (btnIndex % 3) {
			case 0:
				lp.setMargins(0, 0, 5, 0);
				break;
			case 1:
				lp.setMargins(5, 0, 5, 0);
				break;
			case 2:
				lp.setMargins(5, 0, 0, 0);
				break;
		}
		RectButton rectBtn = new RectButton(getLifecycleActivity());
		rectBtn.setLayoutParams(lp);

        // The label and its text size are set only when the item asks for a visible tile label.
        if(menuItem.getDisplayTileLabel()) {
            rectBtn.setButtonText(menuItem.getLabel());
            rectBtn.setButtonTextSize(getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_text_size));
        }

        rectBtn.setIconTextSize(getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.text_size_40));

        if(!menuItem.getUseImageBackground()) {
            // The icon string is rendered as HTML. Color.parseColor throws
            // IllegalArgumentException if the background color string cannot be parsed.
            rectBtn.setIcon(Html.fromHtml(menuItem.getIcon()));
            rectBtn.setBgColor(Color.parseColor(menuItem.getBackgroundColor()));

            if(screenConfig.getHasTransparentTiles()) {
                // The 0.70 opacity is applied only to tiles with a color background, not to tiles
                // with an image background.
                rectBtn.setButtonOpacity(0.70);
            }
        }else{
            String[] urls = {menuItem.getImageBackgroundUrl()};
            // Image tiles get their background from TileBackgroundUtils, which is given the tile,
            // the item and the single image URL.
            TileBackgroundUtils tileBackgroundUtils = new TileBackgroundUtils(rectBtn, menuItem, false);
            tileBackgroundUtils.execute(urls);
        }
        rectBtn.setOnClickListener(new ExploreOnClickListener(menuItem));

		return rectBtn;
	}

    /**
     * Table mode makes one row per item. A divider goes before the first row and after every row,
     * so n items produce n+1 dividers.
     */
    private void createExploreAreaTableLayout(){
        TableLayout tableLayout = new TableLayout(getLifecycleActivity());
        tableLayout.addView(getTableDivider());
        for(int i = 0; i<menuItems.size(); i++){
            TableRow tableRow = new TableRow(getLifecycleActivity());
            // Weight 1 lets the label take the spare width, which pushes the ">" arrow to the
            // right edge.
            TableRow.LayoutParams tableRowWeightLayoutParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);

            tableRow.setOnClickListener(new ExploreOnClickListener(menuItems.get(i)));

            tableRow.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            if(screenConfig.getHasTransparentTiles()) {
                // Transparent tiles set the alpha to Math.round(255 × 0.70), which is 179.
                tableRow.getBackground().setAlpha((int) Math.round(255 * 0.70));
            }

            tableLayout.addView(tableRow);

            tableLayout.addView(getTableDivider());

            TextView tableRowTextView = new TextView(getLifecycleActivity());
            tableRowTextView.setText(menuItems.get(i).getLabel());
            tableRowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
            tableRowTextView.setPadding(30, 45, 0, 45);
            tableRowTextView.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            tableRowTextView.setLayoutParams(tableRowWeightLayoutParam);

            TextView arrow = new TextView(getLifecycleActivity());
            arrow.setText(">");
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
            arrow.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            arrow.setGravity(Gravity.RIGHT);
            arrow.setPadding(0, 0, 45, 0);

            tableRow.addView(tableRowTextView);
            tableRow.addView(arrow);
        }
        buttons.addView(tableLayout);
    }

    private View getTableDivider(){
        View tableDivider = new View(getLifecycleActivity());
        // Each divider is a full-width bar 6 px tall, drawn in the button text color.
        tableDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6));
        tableDivider.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        return tableDivider;
    }
	
	private void updateWeather(){		
		// This method is called from the weather callback as well as from updateUi, so it checks
		// attachment itself before using getString and the activity.
		if (!this.isAdded()){
			return;
		}		
		if(this.weather!=null){
			// Each of the four values shows the value plus the unit, or "-" when the value is
			// empty.
			if(!StringUtils.isEmpty(this.weather.getTemperature())){
				this.temperature.setText(this.weather.getTemperature()+getString(R.string.temperature_unit));
			}else{
				this.temperature.setText("-");
			}
			
			if(!StringUtils.isEmpty(this.weather.getFeelsLike())){
				this.temperatureFeel.setText(this.weather.getFeelsLike()+getString(R.string.temperature_unit));
			}else{
				this.temperatureFeel.setText("-");
			}
			
			if(!StringUtils.isEmpty(this.weather.getHigh())){
				this.temperatureHigh.setText(this.weather.getHigh()+getString(R.string.temperature_unit));
			}else{
				this.temperatureHigh.setText("-");
			}
			
			if(!StringUtils.isEmpty(this.weather.getLow())){
				this.temperatureLow.setText(this.weather.getLow()+getString(R.string.temperature_unit));
			}else{
				this.temperatureLow.setText("-");
			}
			MainActivity act =(MainActivity) getLifecycleActivity();
			// The city and state line is set only when the activity has a property; otherwise the
			// address text keeps its previous content.
			if (act.getPropery() !=null){
			this.weatherAddr.setText(String.format("%s, %s", act.getPropery().getCity(),act.getPropery().getState() ));
			}
			this.weatherDes.setText(this.weather.getDescription());
			this.weatherIcon.setText(Html.fromHtml(this.weather.getIcon()));
		}
	}
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    // The check uses searchBox.hasFocus() rather than the hasFocus argument, but it only receives
    // focus events from the search box. The keyboard is hidden whenever the box does not hold
    // focus.
    if  (!searchBox.hasFocus()){
        Utils.hideSoftInput(getLifecycleActivity(),searchBox);
    }

    }

    // Navigates to the given menu item when clicked
    class ExploreOnClickListener implements View.OnClickListener {
        /**
         * Holds the MenuItem captured when the tile or row was built; a click navigates to it even
         * if menuItems is replaced later.
         */
        private MenuItem mMenuItem;
        public ExploreOnClickListener(MenuItem menuItem) {
            this.mMenuItem = menuItem;
        }
        @Override
        public void onClick(View v) {
            ((MainActivity) getLifecycleActivity()).navigate(mMenuItem);
        }
    }


	@Override
	public String getScreenName() {
		// The Tag constant doubles as the screen name.
		return Tag;
	}

}
